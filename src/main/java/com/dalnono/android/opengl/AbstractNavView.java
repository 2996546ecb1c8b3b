/*
 * Base for rectangular views drawn with OpenGL ES that lay out, hit-test and draw themselves
 * inside a parent's coordinate space. setPosition stores the frame and asks the subclass to place
 * its children in a box of that size. drawTexture fits a texture into the frame by aspect ratio
 * and snap flags.
 */
package com.dalnono.android.opengl;

import javax.microedition.khronos.opengles.GL10;

public abstract class AbstractNavView {
    /**
     * These are bit flags combined with OR, and setting both flags of a pair stretches the texture
     * across the whole frame on that axis.
     */
    public static final int SNAPLEFT = 1;
    public static final int SNAPRIGHT = 2;
    public static final int SNAPTOP = 4;
    public static final int SNAPBOTTOM = 8;

    protected int fXPos;
    protected int fYPos;
    protected int fWidth;
    protected int fHeight;

    /**
     * Returned by getHitCode for whichever view hitDetect finds.
     */
    private int fHitCode;

    public AbstractNavView(int hitCode) {
        fHitCode = hitCode;
    }

    public int getHitCode() {
        return fHitCode;
    }

    public abstract void draw(GL10 gl);

    protected void drawTexture(GL10 gl, int texture, int position, float aspect) {
        // Fit the texture inside the view and place it according to the snap flags.
        int h, w;
        // Example: a 200x100 frame (ratio 2) with aspect 1 is wider than the texture, so h = 100
        // and w = 100, and with no horizontal flag l = fXPos + 50.
        float ar = (float) fWidth / (float) fHeight;
        if (ar > aspect) {
            // Fit to height.
            h = fHeight;
            w = (int) (fHeight * aspect);
        } else {
            // Fit to width.
            w = fWidth;
            h = (int) (fWidth / aspect);
        }

        int l, r;
        if ((position & (SNAPLEFT | SNAPRIGHT)) == (SNAPLEFT | SNAPRIGHT)) {
            l = fXPos;
            r = fXPos + fWidth;
        } else if ((position & SNAPLEFT) != 0) {
            l = fXPos;
            r = l + w;
        } else if ((position & SNAPRIGHT) != 0) {
            r = fXPos + fWidth;
            l = r - w;
        } else {
            l = fXPos + (fWidth - w) / 2;
            r = l + w;
        }

        int t, b;
        if ((position & (SNAPTOP | SNAPBOTTOM)) == (SNAPTOP | SNAPBOTTOM)) {
            t = fYPos;
            b = fYPos + fHeight;
        } else if ((position & SNAPTOP) != 0) {
            t = fYPos;
            b = t + h;
        } else if ((position & SNAPBOTTOM) != 0) {
            b = fYPos + fHeight;
            t = b - h;
        } else {
            t = fYPos + (fHeight - h) / 2;
            b = t + h;
        }

        // These transforms map a quad spanning -1..1 onto the box: x -1 goes to l and x 1 to r,
        // while y -1 goes to b and y 1 to t.
        gl.glPushMatrix();
        gl.glTranslatef(l, b, 0);
        gl.glScalef(r - l, t - b, 1.0f);
        gl.glScalef(0.5f, 0.5f, 1.0f);
        gl.glTranslatef(1, 1, 0);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glPopMatrix();
    }

    void setPageSize(int width, int height) {
        // Skips the layout pass when the view already fills the page at the origin.
        if (fWidth != width || fHeight != height || fXPos != 0 || fYPos != 0) {
            setPosition(0, 0, width, height);
        }
    }

    public int getXPos() {
        return fXPos;
    }

    public int getYPos() {
        return fYPos;
    }

    public int getWidth() {
        return fWidth;
    }

    public int getHeight() {
        return fHeight;
    }

    /**
     * It is final so that every move also reruns repositionChildren with the new size.
     */
    public final void setPosition(int x, int y, int width, int height) {
        fXPos = x;
        fYPos = y;
        fWidth = width;
        fHeight = height;

        repositionChildren(width, height);
    }

    protected abstract void repositionChildren(int width, int height);

    public void hiliteHitArea(float x, float y) {
        AbstractNavView h = hitDetect(x, y);
        if (h != null) {
            h.hilite();
        }
    }

    protected void hilite() {
    }

    public AbstractNavView hitDetect(float x, float y) {
        // Both x edges count as inside, and neither y edge does.
        return (fXPos <= x && x <= fXPos + fWidth && fYPos < y && y < fYPos + fHeight) ? this : null;
    }

    public void unhiliteHitArea() {
        unhilite();
    }

    protected void unhilite() {
    }

    /**
     * trans is ignored by default, and subclasses that move parts during a transition override
     * this.
     */
    public void drawSkew(GL10 gl, float trans) {
        draw(gl);
    }

    protected abstract void releaseTextures(GL10 gl);
}
