/*
 * Draws a strip of pages, one per DataSource entry and each a page width wide, with the entry's
 * image fitted and centred and its caption near the bottom. Images are fetched from Cache while
 * drawing. A miss registers this view as the Cache callback and counts the URL in fLoading, and
 * loaded or failure later uncount it and redraw. Scaled copies live in fBitmaps until reloadData
 * recycles them. A tap that moves less than the touch slop reports the page under the finger.
 */
package com.dalnono.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalnono.android.net.Cache;

import java.util.HashMap;
import java.util.HashSet;

/**
 * A row of pages, one image each from Cache, fitted to a page and captioned; it lives inside a
 * HorizontalPagingScroll, which scrolls it a page at a time.
 */
public class HorizontalImageView extends View implements Cache.Callback {

	public interface DataSource {
		public int numberImages();

		public String caption(int num);

		public String imageUrl(int num);

		public void selectedImage(int num);

		/** Called with the number of images in flight after one more has been asked for. */
		public void loadingImage(int count);

		/** Called with the number of images in flight after one has arrived or failed. */
		public void stopLoadingImage(int count);
	}

	private int fPageWidth;
	private DataSource fDataSource;
	private Paint fPaint = new Paint();
	/**
	 * Scaled bitmaps keyed by URL and owned by this view; reloadData recycles them, so no caller
	 * may keep one.
	 */
	private HashMap<String, Bitmap> fBitmaps = new HashMap<String, Bitmap>();
	/**
	 * URLs asked of Cache and not yet answered; its size is the count passed to loadingImage and
	 * stopLoadingImage.
	 */
	private HashSet<String> fLoading = new HashSet<String>();
	private float fTapX;
	private float fTapY;

	public HorizontalImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalImageView(Context context) {
		super(context);
	}

	public void initWithDataSource(int pageWidth, DataSource dataSource) {
		fPageWidth = pageWidth;
		fDataSource = dataSource;
		reloadData();
	}

	public void reloadData() {
		for (Bitmap b : fBitmaps.values()) {
			b.recycle();
		}
		fBitmaps.clear();
		requestLayout();
		invalidate();
	}

	public void shutdown() {
		Cache.get().removeCallback(this);
		fLoading.clear();
		reloadData();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = fDataSource == null ? 0 : fDataSource.numberImages();
		// Width is the page width times the entry count, for example 480 × 5 = 2400, which gives
		// the enclosing scroll view its range; height takes whatever the parent offers.
		setMeasuredDimension(fPageWidth * count, MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * The page's image fitted to the page, or null while Cache is still fetching it.
	 */
	private Bitmap getPageBitmap(String url, int width, int height) {
		Bitmap bmap = fBitmaps.get(url);
		if (bmap != null) {
			return bmap;
		}
		Bitmap loaded = Cache.get().getImage(url, width, height, this);
		if (loaded == null) {
			// A set ignores repeats, so a URL is counted once however many frames ask for it while
			// it loads.
			if (fLoading.add(url)) {
				fDataSource.loadingImage(fLoading.size());
			}
			return null;
		}
		// Scales by the smaller ratio so the whole image fits: a 960×640 image on a 480×700 page
		// gives min(0.5, 1.09) = 0.5, or 480×320; Math.max keeps each side at least one pixel.
		float scale = Math.min((float) width / loaded.getWidth(), (float) height / loaded.getHeight());
		bmap = Bitmap.createScaledBitmap(loaded, Math.max(1, (int) (loaded.getWidth() * scale)),
				Math.max(1, (int) (loaded.getHeight() * scale)), true);
		// createScaledBitmap may return its source unchanged, and that bitmap is now the kept
		// copy, so it must not be recycled.
		if (bmap != loaded) {
			loaded.recycle();
		}
		fBitmaps.put(url, bmap);
		return bmap;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (fDataSource == null || fPageWidth == 0 || isInEditMode()) {
			return;
		}
		int height = getHeight();
		Rect clip = canvas.getClipBounds();
		int count = fDataSource.numberImages();
		for (int i = 0; i < count; i++) {
			Rect page = new Rect(i * fPageWidth, 0, (i + 1) * fPageWidth, height);
			// Only pages inside the clip are fetched and drawn, so images offscreen aren't
			// requested until scrolled into view.
			if (!Rect.intersects(page, clip)) {
				continue;
			}
			Bitmap bmap = getPageBitmap(fDataSource.imageUrl(i), fPageWidth, height);
			if (bmap != null) {
				canvas.drawBitmap(bmap, page.left + (fPageWidth - bmap.getWidth()) / 2,
						(height - bmap.getHeight()) / 2, fPaint);
			}
			String caption = fDataSource.caption(i);
			if (caption != null) {
				fPaint.setColor(Color.WHITE);
				fPaint.setTextSize(18);
				fPaint.setAntiAlias(true);
				float w = fPaint.measureText(caption);
				canvas.drawText(caption, page.left + (fPageWidth - w) / 2, height - 24, fPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			fTapX = event.getX();
			fTapY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP
				&& Math.abs(event.getX() - fTapX) < slop && Math.abs(event.getY() - fTapY) < slop
				&& fPageWidth > 0 && fDataSource != null) {
			// The page is the tap's x divided by the page width; x is in this view's coordinates,
			// which span the whole strip.
			fDataSource.selectedImage((int) (event.getX() / fPageWidth));
		}
		return true;
	}

	private void finishedLoading(String url) {
		// Only a URL still in fLoading is reported, so an answer after shutdown has cleared the
		// set is not counted; the view redraws either way.
		if (fLoading.remove(url)) {
			fDataSource.stopLoadingImage(fLoading.size());
		}
		invalidate();
	}

	@Override
	public void loaded(String url) {
		finishedLoading(url);
	}

	@Override
	public void failure(String url, Throwable error) {
		finishedLoading(url);
	}
}
