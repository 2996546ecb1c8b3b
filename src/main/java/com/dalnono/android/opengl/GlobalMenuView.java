/*
 * Holds the global menu button, with hit code 1000, in the page's top-left corner, scaled from a
 * 124x60 design at 640 width.
 */
package com.dalnono.android.opengl;

import android.content.res.Resources;

import com.dalnono.android.R;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class GlobalMenuView extends AbstractParentView {

    private ArrayList<TextureItem> toc = new ArrayList<TextureItem>();

    private static final int PRERENDEREDWIDTH = 640;
    
    public GlobalMenuView(GL10 gl, Resources res) {
        super(0);
        Util.Texture tx = Util.loadBitmapAsTexture(gl, res, R.drawable.btn_menu);
        toc.add(new TextureItem(1000, tx, 0));
    }

    protected void repositionChildren(int width, int height) {
        // Example: at width 320 the button is 62x30 at (5, 5), and any further items would stack
        // below it without gaps.
        int w = width * 124 / PRERENDEREDWIDTH;
        int h = width * 60 / PRERENDEREDWIDTH;

        int ypos = 5;

        for (TextureItem item : toc) {
            item.setPosition(5, ypos, w, h);
            ypos += h;
        }
    }

    public Iterable<? extends AbstractNavView> getChildren() {
        return toc;
    }

    /**
     * Unlike the inherited version, this returns null when no child is hit, so the view's own area
     * is never a target.
     */
    public AbstractNavView hitDetect(float x, float y) {
        float xp = x - fXPos;
        float yp = y - fYPos;
        for (AbstractNavView t : getChildren()) {
            AbstractNavView h = t.hitDetect(xp, yp);
            if (h != null) {
                return h;
            }
        }
        return null;
    }

}
