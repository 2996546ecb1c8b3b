/*
 * Shows a horizontally paging gallery of wallpaper image URLs and sets the page being viewed as
 * the device wallpaper. The URL list is static and is filled through setWallpaper before the
 * activity starts. A static receiver points at the resumed instance, so setWallpaper can reload
 * its view and the static wallpaper code can show toasts. Arrow buttons and the initial "page"
 * extra move the scroll in whole screen widths. Setting the wallpaper fetches the bitmap through
 * Cache, retrying through a callback when it isn't ready yet, then scales it and centres it on a
 * black bitmap twice the screen width.
 */
package com.dalnono.android;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalnono.android.dialogs.ProgressActivity;
import com.dalnono.android.net.Cache;
import com.dalnono.android.views.EventfulHorizontalScrollView;
import com.dalnono.android.views.HorizontalImageView;
import com.dalnono.android.views.HorizontalPagingScroll;

import java.util.ArrayList;
import java.util.List;

public class DjangoWallpaperActivity extends ProgressActivity {

	private HorizontalPagingScroll fPageScroll;
	private HorizontalImageView fPageView;
	private ImageView fLeft;
	private ImageView fRight;
	/**
	 * Shared by all instances and replaced wholesale by setWallpaper; indexes in the data source
	 * and in doSetWallpaper refer to this list.
	 */
	private static ArrayList<String> wallpaper = new ArrayList<String>();
	/**
	 * Set in onResume and cleared in onDestroy; null means there is no live instance to reload or
	 * to show toasts on.
	 */
	private static DjangoWallpaperActivity receiver = null;
	
	public static void setWallpaper(List<String> aWallpaper) {
		wallpaper.clear();
		wallpaper.addAll(aWallpaper);
		
		if (receiver != null)
			receiver.fPageView.reloadData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wallpaperpicker);

		fPageScroll = (HorizontalPagingScroll)findViewById(R.id.pageScroll);
		fPageView = (HorizontalImageView)findViewById(R.id.pageImages);
		
		Display display = getWindowManager().getDefaultDisplay();
		final int width = display.getWidth();

		// Each page is one screen width wide, which the arrow and initial-scroll maths below rely
		// on.
		fPageView.initWithDataSource(width, new HorizontalImageView.DataSource() {

			// Last in-flight count seen, so repeated reports of the same count don't toggle the
			// progress dialog again.
			private int fLastCount;
			
			@Override
			public int numberImages() {
				return wallpaper.size();
			}

			@Override
			public String caption(int num) {
				return null;
			}

			@Override
			public String imageUrl(int num) {
				return wallpaper.get(num);
			}

			@Override
			public void selectedImage(int num) {

			}

			@Override
			public void loadingImage(int count) {
				Log.d("Django", "Loading "+count);
				// Progress is shown only when the count changes to 1 and dismissed only when it
				// changes to 0, so one dialog covers a burst of parallel loads.
				if (fLastCount != count)
				{
					fLastCount = count;
					if (count == 1)
						showProgress();
				}
			}

			@Override
			public void stopLoadingImage(int count) {
				Log.d("Django", "Finishing "+count);
				if (fLastCount != count)
				{
					fLastCount = count;
					if (count == 0)
						dismissProgress();
				}
			}
		});
		
		fLeft = (ImageView)findViewById(R.id.leftButton);
		fLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	// Rounds the scroll position to the nearest page: with width 480 and scrollX 700,
	        	// (700 + 240) / 480 = 1, so Left scrolls to 0 and Right to 960.
	        	int cscroll = (fPageScroll.getScrollX() + width / 2) / width;
	        	fPageScroll.smoothScrollTo((cscroll - 1)*width, 0);
			}
		});

		fRight = (ImageView)findViewById(R.id.rightButton);
		fRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	int cscroll = (fPageScroll.getScrollX() + width / 2) / width;
	        	fPageScroll.smoothScrollTo((cscroll + 1)*width, 0);
			}
		});
		
		fPageScroll.setListener(new EventfulHorizontalScrollView.Listener() {
			
			@Override
			public void stateChanged(boolean aAtLeft, boolean aAtRight) {
				fLeft.setImageResource(aAtLeft ? R.drawable.left_arrow_fade : R.drawable.left_arrow);
				fRight.setImageResource(aAtRight ? R.drawable.right_arrow_fade : R.drawable.right_arrow);
			}
		});

		View view = findViewById(R.id.wallpaper_save);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	saveWallpaper();
			}
		});
		
		// Deferred by a short post so the initial scroll to the requested page runs after the
		// scroll view has been laid out; the "page" extra defaults to page 0.
		view.postDelayed(new Runnable() {

			@Override
			public void run() {
				int page = getIntent().getIntExtra("page", 0);
				fPageScroll.scrollTo(page*width, 0);
			}
		}, 10);
	}

	@Override
	protected void onDestroy() {
		receiver = null;
		fPageView.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
        DjangoApplication application = DjangoApplication.sharedApplication();
        application.pauseBackgroundMusic();		
	}
	
	@Override
	protected void onResume()
	{
		// Set before super.onResume so a setWallpaper call or cache callback already sees this
		// instance.
		receiver = this;
		
		super.onResume();
		
        DjangoApplication application = DjangoApplication.sharedApplication();
        application.resumeBackgroundMusic();
	}
	
	private static void doSetWallpaper(String aWallpaperURL, int aWidth, int aHeight) {
		try {
			// If the image isn't cached yet this returns null and nothing else happens here;
			// CacheResult.loaded calls this method again with the same URL and size when notified.
			Bitmap bmap = Cache.get().getImage(aWallpaperURL, aWidth, aHeight, new CacheResult(aWallpaperURL, aWidth, aHeight));
			if (bmap != null) {
				WallpaperManager wp = WallpaperManager.getInstance(DjangoApplication.sharedApplication());
				try {
					// Scale to fit the screen, then centre on a double-width black canvas
					int  bmwidth = bmap.getWidth();
					int  bmheight = bmap.getHeight();
					// Scales down to fit, keeping the aspect ratio; for a 480x800 screen and a
					// 960x1200 image the width step gives 480x600 and the height step leaves it
					// unchanged.
					if (bmwidth > aWidth) {
						bmheight = bmheight * aWidth / bmwidth;
						bmwidth = aWidth;
					}
					
					if (bmheight > aHeight){
						bmwidth = bmwidth * aHeight / bmheight;
						bmheight = aHeight;
					}
					
					// The canvas is twice the screen width; with the example above xoff = (960 -
					// 480) / 2 = 240 and yoff = (800 - 600) / 2 = 100, leaving black bars around
					// the image.
					int dswidth = aWidth * 2;
					
					Bitmap mbitmap = Bitmap.createBitmap(dswidth, aHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(mbitmap);
					canvas.drawColor(Color.BLACK);
					Paint p = new Paint();
					p.setAntiAlias(true);
					int xoff = (dswidth - bmwidth) / 2;
					int yoff = (aHeight - bmheight) / 2;
					canvas.drawBitmap(bmap, new Rect(0,0, bmap.getWidth(),bmap.getHeight()), new Rect(xoff, yoff, bmwidth + xoff, bmheight + yoff) , p);				
					// Both bitmaps are recycled after use, so neither may be touched again after
					// this method returns.
					wp.setBitmap(mbitmap);
					mbitmap.recycle();
					if (receiver != null)
						Toast.makeText(receiver, "Your wallpaper has been changed.", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					if (receiver != null)
						Toast.makeText(receiver, "Unable to set wallpaper", Toast.LENGTH_LONG).show();
				}
				bmap.recycle();
			}
		}	catch (Throwable e1) {
			if (receiver != null)
				Toast.makeText(receiver, "Unable to set wallpaper", Toast.LENGTH_LONG).show();
		}
	}

	private void saveWallpaper() {
		// Unlike the arrow buttons, this picks the page by adding a fixed 30 pixels instead of
		// half a page: with width 480, scrollX 455 gives 485 / 480 = 1.
		int whichPage = (fPageScroll.getScrollX() + 30) / fPageScroll.getMeasuredWidth();
		doSetWallpaper(whichPage);
	}
	
	private void doSetWallpaper(int aWhich) {
    	// Uses the full display metrics, so the wallpaper is built for the screen size, not the
    	// gallery page width.
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	String wpurl = wallpaper.get(aWhich);
    	doSetWallpaper(wpurl, dm.widthPixels, dm.heightPixels);
	}
	
    public void finish() {
    	super.finish();
    	overridePendingTransition(R.anim.push_bottom_out, R.anim.push_bottom_in);
    }	
    
    /**
     * Remembers the requested URL and size so a later cache notification can rebuild the same
     * wallpaper request.
     */
    private static class CacheResult implements Cache.Callback {
    	
    	private String wpurl;
    	private int w;
    	private int h;
    	
    	public CacheResult(String aURL, int aWidth, int aHeight) {
    		wpurl = aURL;
    		w = aWidth;
    		h = aHeight;
    	}
    	
		@Override
		public void loaded(String aURL) {
			// Notifications for other URLs are ignored, so only the requested image triggers a
			// retry.
			if (aURL.equals(wpurl))
				doSetWallpaper(aURL, w, h);
		}

		@Override
		public void failure(String aURL, Throwable aError) {
			if (receiver != null)
				Toast.makeText(receiver, "Network connection failure", Toast.LENGTH_LONG).show();
		}
    }
}
