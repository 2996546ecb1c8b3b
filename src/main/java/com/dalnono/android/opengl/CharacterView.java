/*
 * Shows a character image with a centred label and an optional volume icon drawn over it, all
 * sharing one hit code. Sizes follow the page width against a 640-pixel design width. During a
 * skewed draw the label and icon slide sideways while the character stays put.
 */
package com.dalnono.android.opengl;

import android.content.res.Resources;

import com.dalnono.android.R;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class CharacterView extends AbstractParentView {
    private TextureItem labelItem;
    private int lwidth;
    private int lheight;

    private TextureItem volumeItem;
    private int vwidth;
    private int vheight;

    private TextureItem charItem;
    private double charAspect;

    private boolean hasVolume;

    private static final int PRERENDERWIDTH = 640;

    public CharacterView(GL10 gl, int hitCode, Resources res, int charResID, int labelID, boolean hv) {
        super(hitCode);

        Util.Texture t = Util.loadBitmapAsTexture(gl, res, charResID);

        // This is kept so the character's height can set its width at layout.
        charAspect = t.aspect;
        charItem = new TextureItem(hitCode, t, AbstractNavView.SNAPBOTTOM);

        t = Util.loadBitmapAsTexture(gl, res, labelID);
        lwidth = t.width;
        lheight = t.height;
        labelItem = new TextureItem(hitCode, t, 0);
        
        hasVolume = hv;
        if (hasVolume) {
            t = Util.loadBitmapAsTexture(gl, res, R.drawable.volumeicon);
            vwidth = t.width;
            vheight = t.height;
            volumeItem = new TextureItem(hitCode, t, 0);
        }
    }

    /**
     * The list is built fresh on every call, with the character first, so it wins hit tests where
     * it overlaps the label.
     */
    public Iterable<? extends AbstractNavView> getChildren() {
        ArrayList<TextureItem> list = new ArrayList<TextureItem>();
        list.add(charItem);
        list.add(labelItem);
        if (hasVolume) {
            list.add(volumeItem);
        }
        return list;
    }

    public void drawSkew(GL10 gl, float trans) {
        gl.glPushMatrix();
        gl.glTranslatef(fXPos, fYPos, 0);
        charItem.draw(gl);

        gl.glPushMatrix();
        // trans is scaled to 500 units of horizontal offset, applied to the label and icon only.
        gl.glTranslatef(500.0f * trans, 0.0f, 0.0f);
        labelItem.draw(gl);
        if (hasVolume) {
            volumeItem.draw(gl);
        }
        gl.glPopMatrix();

        gl.glPopMatrix();
    }

    protected void repositionChildren(int width, int height) {
        // Example: for a 640x800 page and charAspect 0.5 the character is 770 high and 385 wide,
        // placed at x 127 and y 30.
        int cheight = height- 30;
        int cwidth = (int) (cheight * charAspect);
        int xpos = (width - cwidth) / 2;
        charItem.setPosition(xpos, 30, cwidth, cheight);

        cwidth = lwidth * width / PRERENDERWIDTH;
        cheight = lheight * width / PRERENDERWIDTH;
        // fudge moves the label off the vertical centre by 50 units per 640 of page width.
        int ypos, fudge = width * 50 / PRERENDERWIDTH;
        xpos = (width - cwidth) / 2;
        ypos = (height - cheight) / 2 + fudge;
        labelItem.setPosition(xpos, ypos, cwidth, cheight);
        if (hasVolume) {
            // The icon starts 5 units past the label's far y edge.
            ypos += cheight + 5;
            cwidth = vwidth * width / PRERENDERWIDTH;
            cheight = vheight * width / PRERENDERWIDTH;
            xpos = (width - cwidth) / 2;
            volumeItem.setPosition(xpos, ypos, cwidth, cheight);
        }
    }

}
