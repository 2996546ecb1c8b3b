/*
 * Shows a label centred near the bottom of the page with optional left and right arrows in the
 * bottom corners. The arrows use hit codes 998 and 999, while the label takes the view's code.
 * Every part keeps a 10-unit margin from the bottom and scales with page width against a 640-pixel
 * design.
 */
package com.dalnono.android.opengl;

import android.content.res.Resources;

import com.dalnono.android.R;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class PageLabelView extends AbstractParentView {
    private TextureItem label;
    private int labelWidth;
    private int labelHeight;

    private TextureItem leftItem;
    /**
     * These are set only when the matching arrow exists, and repositionChildren reads them only
     * under the same null check.
     */
    private int leftWidth;
    private int leftHeight;

    private TextureItem rightItem;
    private int rightWidth;
    private int rightHeight;

    private static final int PRERENDERWIDTH = 640;

    public PageLabelView(GL10 gl, int hitCode, Resources res, int labelResID, boolean left, boolean right) {
        super(hitCode);

        Util.Texture t = Util.loadBitmapAsTexture(gl, res, labelResID);
        labelWidth = t.width;
        labelHeight = t.height;
        label = new TextureItem(hitCode, t, AbstractNavView.SNAPBOTTOM);

        if (left) {
            t = Util.loadBitmapAsTexture(gl, res, R.drawable.arrow_left);
            leftWidth = t.width;
            leftHeight = t.height;
            leftItem = new TextureItem(998, t, 0);
        }

        if (right) {
            t = Util.loadBitmapAsTexture(gl, res, R.drawable.arrow_right);
            rightWidth = t.width;
            rightHeight = t.height;
            rightItem = new TextureItem(999, t, 0);
        }        
    }

    /**
     * The label is listed first, so it wins hit tests where it overlaps an arrow.
     */
    public Iterable<? extends AbstractNavView> getChildren() {
        ArrayList<TextureItem> list = new ArrayList<TextureItem>();
        list.add(label);
        if (leftItem != null) {
            list.add(leftItem);
        }
        if (rightItem != null) {
            list.add(rightItem);
        }
        return list;
    }

    protected void repositionChildren(int width, int height) {
        int ypos, xpos, cwidth, cheight;
        if (leftItem != null) {
            cwidth = leftWidth * width / PRERENDERWIDTH;
            cheight = leftHeight * width / PRERENDERWIDTH;
            xpos = 10;
            ypos = height - cheight - 10;
            leftItem.setPosition(xpos, ypos, cwidth, cheight);
        }
        if (rightItem != null) {
            cwidth = rightWidth * width / PRERENDERWIDTH;
            cheight = rightHeight * width / PRERENDERWIDTH;
            // This puts the right arrow's right edge 10 units in from the page's right side.
            xpos = width - cwidth - 10;
            ypos = height - cheight - 10;
            rightItem.setPosition(xpos, ypos, cwidth, cheight);
        }
        // Example: on a 320x480 page a 400x60 label becomes 200x30, placed at x 60 and y 440.
        cwidth = labelWidth * width / PRERENDERWIDTH;
        cheight = labelHeight * width / PRERENDERWIDTH;
        xpos = (width - cwidth) / 2;
        ypos = height - cheight - 10;
        label.setPosition(xpos, ypos, cwidth, cheight);
    }

}
