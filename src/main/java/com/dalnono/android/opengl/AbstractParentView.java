/*
 * Composite view that draws, hit-tests, unhighlights and releases its children, whose positions
 * are relative to this view's own origin.
 */
package com.dalnono.android.opengl;

import javax.microedition.khronos.opengles.GL10;

public abstract class AbstractParentView extends AbstractNavView {
    public AbstractParentView(int hitCode) {
        super(hitCode);
    }

    public void draw(GL10 gl) {
        gl.glPushMatrix();
        // Shifting the origin makes children drawn at their own positions land inside this frame.
        gl.glTranslatef(fXPos, fYPos, 0);
        for (AbstractNavView t : getChildren()) {
            t.draw(gl);
        }
        gl.glPopMatrix();
    }

    public void drawSkew(GL10 gl, float trans) {
        gl.glPushMatrix();
        gl.glTranslatef(fXPos, fYPos, 0);
        for (AbstractNavView t : getChildren()) {
            t.drawSkew(gl, trans);
        }
        gl.glPopMatrix();
    }

    public abstract Iterable<? extends AbstractNavView> getChildren();

    public AbstractNavView hitDetect(float x, float y) {
        // Converts the point to local coordinates, and the first child in getChildren order that
        // matches wins. The view itself is returned only when no child matched.
        float xp = x - fXPos;
        float yp = y - fYPos;
        for (AbstractNavView t : getChildren()) {
            AbstractNavView h = t.hitDetect(xp, yp);
            if (h != null) {
                return h;
            }
        }
        return super.hitDetect(x, y);
    }

    public void unhiliteHitArea() {
        unhilite();
        for (AbstractNavView t : getChildren()) {
            t.unhiliteHitArea();
        }
    }

    public void releaseTextures(GL10 gl) {
        for (AbstractNavView v : getChildren()) {
            v.releaseTextures(gl);
        }
    }
}
