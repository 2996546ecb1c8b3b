/*
 * Wraps one or two already-loaded textures as a navigation item. While highlighted, draw uses the
 * highlight texture if one was given and the normal one otherwise, and passes the stored position
 * on to drawTexture.
 */
package com.dalnono.android.opengl;

import javax.microedition.khronos.opengles.GL10;

public class TextureItem extends AbstractNavView {
	
	private Util.Texture texture;
	private Util.Texture hiliteTexture;
	private int position;
	private boolean hilite;

	/**
	 * With no highlight texture, hilite and unhilite make no visible difference.
	 */
	public TextureItem(int hitIndex, Util.Texture t, int pos) {
		super(hitIndex);
		texture = t;
		hiliteTexture = null;
		position = pos;
	}

	public TextureItem(int hitIndex, Util.Texture t, Util.Texture ht, int pos) {
		super(hitIndex);
		texture = t;
		hiliteTexture = ht;
		position = pos;
	}
	
	@Override
	public void draw(GL10 gl) {
		if (hilite && hiliteTexture != null) {
			drawTexture(gl, hiliteTexture.texture, position, (float) hiliteTexture.aspect);
		} else {
			drawTexture(gl, texture.texture, position, (float) texture.aspect);
		}
	}

	@Override
	protected void repositionChildren(int width, int height) {
		
	}

	@Override
	public void hilite() {
		hilite = true;
	}

	@Override
	public void unhilite() {
		hilite = false;
	}

	/**
	 * Returns the source bitmap's pixel size as kept by Util, not the power-of-two tile uploaded
	 * to GL.
	 */
	public int textureWidth() {
		return texture.width;
	}
	
	public int textureHeight() {
		return texture.height;
	}

	@Override
	protected void releaseTextures(GL10 gl) {
		if (texture != null) {
			texture.deleteTexture(gl);
		}
		if (hiliteTexture != null) {
			hiliteTexture.deleteTexture(gl);
		}
	}

}
