package com.dalnono.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalnono.android.net.Cache;

import java.util.HashMap;
import java.util.Map;

// This is a view which displays a uniform group of images in
// a uniform cell size, three columns wide
public class ImageTableView extends View implements Cache.Callback {
	private DataSource fDataSource;
	
	private static final int BORDER = 8;
	private Paint fPaint;
	private HashMap<String,Bitmap>fScaledBitmaps = new HashMap<String,Bitmap>();
	private int fSelect;
	
	public interface DataSource {
		public int getNumber();
		public String getImageUrl(int index);
		public void select(int i);
	}
	
	public ImageTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ImageTableView(Context context) {
		super(context);
		initialize();
	}

	public ImageTableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize()
	{
		fSelect = -1;
		fPaint = new Paint();
		
		// Temporary dummy data source, used until a real one is set
		fDataSource = new DataSource() {
			@Override
			public int getNumber() {
				return 24;
			}

			@Override
			public String getImageUrl(int index) {
				return "http://images.example/test/"+(index%10)+".jpg";
			}
			
			@Override
			public void select(int i) {
			}
		};
	}
	
	/**
	 * Recycles every cached copy. Each copy is scaled again on the next draw.
	 */
	public void clearScaledBitmaps()
	{
		for (Map.Entry<String, Bitmap> e : fScaledBitmaps.entrySet()) {
			e.getValue().recycle();
		}
		fScaledBitmaps.clear();
	}
	
	public void setDataSource(DataSource ds)
	{
		// The measured height depends on the item count, so a new source needs a new layout.
		fDataSource = ds;
		reloadData();
	}
	
	public void reloadData()
	{
		requestLayout();
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Cell size is always uniform, derived from the current width; cells are 3:4 (w:h).
		int tw = MeasureSpec.getSize(widthMeasureSpec);
		// Example: a 308px width gives 100px cells that are 133px tall.
		int w = (tw-BORDER)/3;
		int h = (w * 4)/3;	// Cell height.
		
		// Number of rows: image count divided by 3, rounded up
		int th = (fDataSource.getNumber()+2)/3;
		// Example: 24 images make 8 rows, so the height is 8*133+8 = 1072.
		th = th * h + BORDER;
		setMeasuredDimension(tw, th);
	}
	
	// Retrieve rect for a given index
	public Rect getIndex(int num)
	{
		Rect r = new Rect();
		
		int tw = MeasureSpec.getSize(getWidth());
		int w = (tw-BORDER)/3;
		int h = (w * 4)/3;	// Cell height.
		int x = num%3;
		int y = num/3;
		
		// Each cell is inset, leaving BORDER-wide gutters. Example: with w=100, column 0 spans
		// 8..100 and column 1 spans 108..200.
		r.left = w * x + BORDER;
		r.top = h * y + BORDER;
		r.right = r.left + w - 2*BORDER;
		r.bottom = r.top + h - 2*BORDER;
		
		return r;
	}
	
	// Retrieve a bitmap scaled to the cell size, caching the scaled copy
	private Bitmap getScaledBitmap(String url,int cellWidth, int cellHeight)
	{
		Bitmap scale = null;
		
		// First, check to see if it's in our scaled bitmap cache
		Bitmap bmap = fScaledBitmaps.get(url);
		if (bmap != null) {
			// A cached copy is reused only at the exact cell size.
			if ((bmap.getWidth() == cellWidth) && (bmap.getHeight() == cellHeight)) {
				return bmap;
			}
			// Rats... the cell sizes changed. We need to re-get from cache.
			bmap.recycle();
			fScaledBitmaps.remove(url);
		}
		
		if (!isInEditMode()) {
			// A null result means the image is not ready yet. loaded() then invalidates so the
			// cell is drawn later. The fetched bitmap is recycled after scaling, so only the
			// scaled copy is kept; at the cell size already, it is that copy.
			bmap = Cache.get().getImage(url, cellWidth, cellHeight, this);
			if (bmap != null) {
				scale = Bitmap.createScaledBitmap(bmap, cellWidth, cellHeight, true);
				if (scale != bmap) {
					bmap.recycle();
				}
				
				// Now, add to cache
				fScaledBitmaps.put(url, scale);
			}
		}
		
		return scale;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// First thing we do: Get cached bitmaps and draw things
		
		Rect r = new Rect(0,0,getWidth(),getHeight());	// Our rectangle area
		
		int len = fDataSource.getNumber();

		fPaint.setColor(0xff666666);
		fPaint.setStyle(Paint.Style.STROKE);
		
		for (int i = 0; i < len; ++i) {
			Rect sr = getIndex(i);
			Rect tmp = new Rect(r);
			// intersect changes tmp, so r is copied for every cell. Cells outside the view are
			// skipped.
			if (tmp.intersect(sr)) {

				// First, let's use the Cache to see if we already have this in the cache. Note that
				// many of these objects (especially .jpg files of small size) can fit into memory. 

				String url = fDataSource.getImageUrl(i);
				if (url != null) {
					Bitmap bmap = getScaledBitmap(url, sr.width(), sr.height());
					if (bmap != null) {
						canvas.drawBitmap(bmap, sr.left, sr.top, fPaint);
					}
				}
			
				if (i == fSelect) {
	    			// This is what we'll use to highlight when 'moused over' the image
	    			Shader s = new RadialGradient(sr.exactCenterX(), sr.exactCenterY(),
	    					sr.width() * 0.8f,
	    					0x88ff0000,0x00ff0000,Shader.TileMode.CLAMP);
	    			
					fPaint.setShader(s);
					fPaint.setStyle(Paint.Style.FILL);
					canvas.drawRect(sr, fPaint);
					
					// The shader is cleared so the next cell's bitmap is not tinted.
					fPaint.setShader(null);
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int len = fDataSource == null ? 0 : fDataSource.getNumber();
		// Down picks the cell under the finger, and a touch in a gutter picks none. Up reports the
		// pick to the data source. Cancel clears it without reporting.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			fSelect = -1;
			for (int i = 0; i < len; ++i) {
				Rect r = getIndex(i);
				if (r.contains((int)event.getX(),(int)event.getY())) {
					fSelect = i;
					invalidate();
					break;
				}
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			if (fSelect != -1) {
				fDataSource.select(fSelect);
				fSelect = -1;
				invalidate();
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			if (fSelect != -1) {
				fSelect = -1;
				invalidate();
			}
		}
		return true;
	}
	
	// Implementation of the Callback for the Cache system for image loads.
	
	@Override
	public void loaded(String url) {
		invalidate();
	}

	@Override
	public void failure(String url, Throwable throwable) {
	}
}
