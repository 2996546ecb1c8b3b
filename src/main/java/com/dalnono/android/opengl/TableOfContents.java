/*
 * Builds a vertical menu from textures: a header image, then six entries that each switch to a
 * selected image when highlighted. The constructor loads every texture at once with the given GL
 * context. repositionChildren stacks the items top to bottom in list order, scaled to the view
 * width against a 640-pixel design width.
 */
package com.dalnono.android.opengl;

import android.content.res.Resources;

import com.dalnono.android.R;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class TableOfContents extends AbstractParentView {
	
	private static final int PRERENDEREDWIDTH = 640;
	
	/**
	 * These parallel slabels: entry i shows labels[i] normally and slabels[i] when selected, so
	 * both arrays need the same length and order.
	 */
	private static int labels[] = {
		R.drawable.menu_characters,
		R.drawable.menu_images,
		R.drawable.menu_videos,
		R.drawable.menu_downloads,
		R.drawable.menu_moviemaker,
		R.drawable.menu_tickets
	};
	
	private static int slabels[] = {
		R.drawable.menu_characters_sel,
			R.drawable.menu_images_sel,
			R.drawable.menu_videos_sel,
			R.drawable.menu_downloads_sel,
			R.drawable.menu_moviemaker_sel,
			R.drawable.menu_tickets_sel
	};

	private ArrayList<TextureItem> toc;

	public TableOfContents(GL10 gl, Resources res) {
		super(0);
		toc = new ArrayList<TextureItem>();
		Util.Texture xmas = Util.loadBitmapAsTexture(gl, res, R.drawable.xmas_copy);
		toc.add(new TextureItem(0, xmas, 0));
		for (int i = 0; i < labels.length; i++) {
			Util.Texture tx = Util.loadBitmapAsTexture(gl, res, labels[i]);
			Util.Texture htx = Util.loadBitmapAsTexture(gl, res, slabels[i]);
			toc.add(new TextureItem(i+1, tx, htx, 0));
		}
	}

	@Override
	protected void repositionChildren(int width, int height) {
		// Rows are ht apart and iht high. At width 640 that is 85 and 60, with the header at 21
		// and later items at 127, 212 and so on. At width 320 it is 42 and 30, with the header at
		// 10.
		int ht = (width * 85 / PRERENDEREDWIDTH);
		int iht = (width * 60 / PRERENDEREDWIDTH);
		int ypos = ht/ 2;
		// the first (header) item sits at half the regular offset
		boolean kludgeFlag = true;
		for (TextureItem t : toc) {
			if (kludgeFlag) {
				kludgeFlag = false;
				t.setPosition(0, ypos/2, width, iht);
			} else {
				t.setPosition(0, ypos, width, iht);
			}
			ypos += ht;
		}
	}

	@Override
	public Iterable<? extends AbstractNavView> getChildren() {
		return toc;
	}

}
