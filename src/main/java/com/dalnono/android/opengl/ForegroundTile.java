/*
 * Decorative page layer with hit code 0 that draws one texture, sized from the page width and
 * pinned to the top or bottom. The xAdd and xMul values are only stored and returned.
 */
package com.dalnono.android.opengl;

import android.content.res.Resources;

import javax.microedition.khronos.opengles.GL10;

public class ForegroundTile extends AbstractNavView {
    private Util.Texture texture;
    private int fPos;
    private float fXAdd;
    private float fXMul;
    private float fHMul;

    public ForegroundTile(GL10 gl, Resources res, int textResID, int pos, float hmul, float xa, float xm) {
        super(0);
        texture = Util.loadBitmapAsTexture(gl, res, textResID);
        fPos = pos;
        fHMul = hmul;
        fXAdd = xa;
        fXMul = xm;
    }

    public void draw(GL10 gl) {
        drawTexture(gl, texture.texture, fPos, (float) texture.aspect);
    }

    protected void repositionChildren(int width, int height) {
    }

    void setPageSize(int width, int height) {
        // Example: with hmul 1, a 320x100 texture on a 1280-wide page becomes 640x200, centred at
        // x 320.
        int cwidth = (int) (fHMul * (texture.width * width) / 640.0f);
        int cheight = (int) (fHMul * (texture.height * width) / 640.0f);
        int x = (width - cwidth) / 2;
        int y;
        // Only a position of exactly SNAPTOP pins to the top, and any other value, even one that
        // includes SNAPTOP, goes to the bottom.
        if (fPos == SNAPTOP) {
            y = 0;
        } else {
            y = height - cheight;
        }
        setPosition(x, y, cwidth, cheight);
    }

    protected void releaseTextures(GL10 gl) {
        if (texture != null) {
            texture.deleteTexture(gl);
        }
    }

    float xAdd() {
        return fXAdd;
    }

    float xMul() {
        return fXMul;
    }
}
