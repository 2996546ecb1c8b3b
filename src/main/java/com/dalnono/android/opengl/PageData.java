/*
 * Leaf view that draws one texture, given as a GL name plus aspect ratio, fitted and snapped to
 * the bottom of its frame, and deletes that texture on release.
 */
package com.dalnono.android.opengl;

import javax.microedition.khronos.opengles.GL10;

public class PageData extends AbstractNavView {
    private int texture;
    private float aspect;

    public PageData(int texture, float aspect) {
        super(0);

        this.aspect = aspect;
        this.texture = texture;
    }

    public void draw(GL10 gl) {
        drawTexture(gl, texture, AbstractNavView.SNAPBOTTOM, aspect);
    }

    protected void repositionChildren(int width, int height) {
    }

    protected void releaseTextures(GL10 gl) {
        int[] txlist = {texture};
        gl.glDeleteTextures(1, txlist, 0);
    }
}
