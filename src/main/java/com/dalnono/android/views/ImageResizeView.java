/*
 * Shows a bitmap cropped and scaled to the view, with drag to pan, zoomIn and zoomOut to zoom, and
 * export of the visible crop as JPEG. Each change to size, bitmap, zoom or pan calls recalcRects,
 * which turns pan and zoom into a source rectangle in bitmap pixels and a destination rectangle in
 * view pixels. draw copies one onto the other, and getImage and writeImage crop with that same
 * source rectangle.
 */
package com.dalnono.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// A view to allow you to manage the image resize activity.
public class ImageResizeView extends View {
	private Paint fPaint;
	/**
	 * Pan of the crop centre from the bitmap centre, as a fraction of bitmap width (fYOff:
	 * height); dragging keeps both in [-0.5, 0.5].
	 */
	private float fXOff;
	private float fYOff;
	private Bitmap fBitmap;
	/**
	 * Zoom factor, 1 to 4 through the zoom methods; it stays 0 until setImageBitmap sets 1.
	 */
	private float fScale;
	
	/**
	 * Both null until first computed, and both null again when the clipped crop is empty.
	 */
	private Rect fSource;
	private Rect fDest;
	
	private float fTapX;
	private float fTapY;
	private boolean fInDrag;
	private float fOldX;
	private float fOldY;

	public ImageResizeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public ImageResizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ImageResizeView(Context context) {
		super(context);
		initialize();
	}

	private void initialize()
	{
		fPaint = new Paint();
		fPaint.setAntiAlias(true);
		fPaint.setTextSize(20);
	}
	
	// Recalc all of the internal bounding rectangles
	private void recalcRects()
	{
		if (fBitmap == null) return;
		float width = getWidth();
		float height = getHeight();
		
		if ((width == 0) || (height == 0)) return;
		float screenratio = width/height;
		
		float bw = fBitmap.getWidth();
		float bh = fBitmap.getHeight();
		
		float sw = bw;
		float sh = bh;
		
		// Grow the bitmap box to the view's aspect ratio so the whole image fits; a 400x800 view
		// and a 1000x1000 bitmap give sw 1000, sh 2000.
		if (sw / sh > screenratio) {
			sh = sw / screenratio;
		} else {
			sw = sh * screenratio;
		}
		
		float cx = fXOff * bw;
		if (cx > bw/2) cx = bw/2;
		if (cx < -bw/2) cx = -bw/2;
		float cy = fYOff * bh;
		if (cy > bh/2) cy = bh/2;
		if (cy < -bh/2) cy = -bh/2;
		
		// Now, this is our SOURCE rectangle.
		sw /= fScale;
		sh /= fScale;
		float sl = bw/2 + cx - sw/2;
		float sr = bw/2 + cx + sw/2;
		float st = bh/2 + cy - sh/2;
		float sb = bh/2 + cy + sh/2;
		
		// Reset into positive coordinates
		float dxoff = sl;
		float dyoff = st;
		float dscale = width / sw;
		
		// Clip to the bitmap and shift the destination to match: in that example st -500..1500
		// becomes 0..1000, drawn at view rows 200..600 with dscale 0.4, leaving black bars.
		if (sl < 0) sl = 0;
		if (sr > bw) sr = bw;
		if (st < 0) st = 0;
		if (sb > bh) sb = bh;
		
		float dl = (sl - dxoff) * dscale;
		float dr = (sr - dxoff) * dscale;
		float dt = (st - dyoff) * dscale;
		float db = (sb - dyoff) * dscale;
		
		if ((sl >= sr) || (st >= sb)) {
			fSource = null;
			fDest = null;
		} else {
			fSource = new Rect((int)sl,(int)st,(int)sr,(int)sb);
			fDest = new Rect((int)dl,(int)dt,(int)dr,(int)db);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		recalcRects();
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (isInEditMode()) {
			canvas.drawColor(0xff222222);
			fPaint.setColor(0xffffffff);
			canvas.drawText("Image Resize View", 10, 30, fPaint);
		} else {
			canvas.drawColor(0xff000000);
			if ((fBitmap != null) && (fSource != null) && (fDest != null)) {
				canvas.drawBitmap(fBitmap, fSource, fDest, fPaint);
			}
		}
	}

	public void zoomIn()
	{
		// Each step is 20%, capped at 4x, so 1 becomes 1.2, then 1.44.
		fScale = (float)(fScale * 1.2);
		if (fScale > 4.0f) fScale = 4.0f;
		recalcRects();
		invalidate();
	}
	
	public void zoomOut()
	{
		fScale = (float)(fScale / 1.2);
		if (fScale < 1.0f) fScale = 1.0f;
		recalcRects();
		invalidate();
	}
	
	public void setImageBitmap(Bitmap bitmap)
	{
		fBitmap = bitmap;
		if (fBitmap != null) {
			fScale = 1.0f;
			fXOff = 0.0f;
			fYOff = 0.0f;
			recalcRects();
		}
		invalidate();
	}
	
	public byte [] getImage()
	{
		// Needs fSource set, which takes a bitmap and a laid-out view. The crop is recycled only
		// when it is a separate bitmap, since fBitmap is still drawn.
		Bitmap db = Bitmap.createBitmap(fBitmap,
				fSource.left,fSource.top,
				fSource.width(),fSource.height());
				
		ByteArrayOutputStream baos = new ByteArrayOutputStream();	
		db.compress(Bitmap.CompressFormat.JPEG, 75, baos);

		if (db != fBitmap) {
			db.recycle();
		}
		
		return baos.toByteArray();
	}
	
	public void writeImage(File f) throws IOException
	{
		Bitmap db = Bitmap.createBitmap(fBitmap,
				fSource.left,fSource.top,
				fSource.width(),fSource.height());

		FileOutputStream fos = new FileOutputStream(f);
		db.compress(Bitmap.CompressFormat.JPEG, 75, fos);
		if (db != fBitmap) {
			db.recycle();
		}		
		fos.close();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			fOldX = fXOff;
			fOldY = fYOff;
			fTapX = event.getX();
			fTapY = event.getY();
			fInDrag = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (fInDrag) {
				// A pixel drag becomes a pan fraction by dividing by width times zoom, and it is
				// subtracted so the image follows the finger: at width 400 and zoom 2, 80 px right
				// lowers fXOff by 0.1.
				float scale = getWidth() * fScale;
				float deltaX = event.getX() - fTapX;
				float deltaY = event.getY() - fTapY;
				fXOff = fOldX - deltaX/scale;
				fYOff = fOldY - deltaY/scale;
				if (fXOff < -0.5f) fXOff = -0.5f;
				if (fXOff > 0.5f) fXOff = 0.5f;
				if (fYOff < -0.5f) fYOff = -0.5f;
				if (fYOff > 0.5f) fYOff = 0.5f;
				recalcRects();
				invalidate();
			}
			break;
		}
		// Returning true keeps MOVE events coming after DOWN.
		return true;
	}
}
