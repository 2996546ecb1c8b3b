/*
 * A placeholder navigation item. At construction it paints a text label onto two 250 by 250
 * textures that differ only in their translucent background colour. It draws whichever one matches
 * the flag set by hilite and unhilite.
 */
package com.dalnono.android.opengl;

import android.graphics.Canvas;
import android.text.TextPaint;

import javax.microedition.khronos.opengles.GL10;

public class TestPageItem extends AbstractNavView {
	
	private Util.Texture texture;
	private Util.Texture hilite;
	private boolean isHilited;
	
	public TestPageItem(GL10 gl, final String label, int hitID) {
		super(hitID);
		texture = Util.loadDrawingAsTexture(gl, 250, 250, new Util.Draw() {
			@Override
			public void draw(Canvas canvas) {
				doDraw(canvas, label, false);
			}
		});
		hilite = Util.loadDrawingAsTexture(gl, 250, 250, new Util.Draw() {
			@Override
			public void draw(Canvas canvas) {
				doDraw(canvas, label, true);
			}
		});
	}

	/**
	 * Both textures are drawn here. The label is centred horizontally from its measured width, so
	 * a 100-pixel label starts at x 75 on the 250-pixel canvas.
	 */
	private void doDraw(Canvas canvas, String label, boolean hflag) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(24);
        float w = paint.measureText(label);
        canvas.drawColor(hflag ? 0x80406080 : 0x80303030);
        paint.setColor(0xffff0000);
        canvas.drawText(label, (250-w)/2, (250-paint.ascent() + paint.descent())/2, paint);
	}
	
	@Override
	public void draw(GL10 gl) {
		if (isHilited && hilite != null) {
			drawTexture(gl, hilite.texture, 0, (float) hilite.aspect);
		} else {
			drawTexture(gl, texture.texture, 0, (float) texture.aspect);
		}
	}

	@Override
	protected void repositionChildren(int width, int height) {
	}

	@Override
	public void hilite() {
		isHilited = true;
	}

	@Override
	public void unhilite() {
		isHilited = false;
	}

	/**
	 * Deletes both GL texture names, so the item must not be drawn after this.
	 */
	@Override
	protected void releaseTextures(GL10 gl) {
		if (texture != null) {
			texture.deleteTexture(gl);
		}
		if (hilite != null) {
			hilite.deleteTexture(gl);
		}
	}

}
