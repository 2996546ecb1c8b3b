/*
 * Shows one or two images, each with its own hit code, centred and stacked down the page from a
 * fixed top offset, while the view itself has hit code 0. Sizes scale with page width against a
 * 640-pixel design.
 */
package com.dalnono.android.opengl;

import android.content.res.Resources;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class PageImageView extends AbstractParentView {
    private ArrayList<TextureItem> toc = new ArrayList<TextureItem>();

    private static final int PRERENDEREDWIDTH = 640;
    private static final int OFFSETHEIGHT = 170;

    public PageImageView(GL10 gl, int hitCode1, int hitCode2, Resources res, int tx1, int tx2) {
        super(0);

        Util.Texture texture = Util.loadBitmapAsTexture(gl, res, tx1);
        toc.add(new TextureItem(hitCode1, texture, 0));
        texture = Util.loadBitmapAsTexture(gl, res, tx2);
        toc.add(new TextureItem(hitCode2, texture, 0));
    }

    public PageImageView(GL10 gl, int hitCode, Resources res, int tx) {
        super(0);

        Util.Texture texture = Util.loadBitmapAsTexture(gl, res, tx);
        toc.add(new TextureItem(hitCode, texture, 0));
    }

    public Iterable<? extends AbstractNavView> getChildren() {
        return toc;
    }

    protected void repositionChildren(int width, int height) {
        int ih, iw;
        // Example: at width 320 the first image starts at y 85, and a 400x100 texture becomes
        // 200x50 at x 60. The next image then starts at 85 + 9 + 50 = 144.
        int ypos = width * OFFSETHEIGHT / PRERENDEREDWIDTH;
        int xpos;

        for (TextureItem titem : toc) {
            ih = titem.textureHeight() * width / PRERENDEREDWIDTH;
            iw = titem.textureWidth() * width / PRERENDEREDWIDTH;
            xpos = (width - iw) / 2;

            titem.setPosition(xpos, ypos, iw, ih);

            ypos += width * 18 / PRERENDEREDWIDTH + ih;
        }
    }

}
