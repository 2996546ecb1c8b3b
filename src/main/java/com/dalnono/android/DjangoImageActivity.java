/*
 * Shows the gallery list, fetched once in onCreate, as a horizontal strip of captioned photos, one
 * display width per page. fGallery starts empty. The JSON reply fills it, and reloadData makes
 * HorizontalImageView measure and draw again through a DataSource that reads straight from
 * fGallery. The arrow buttons and HorizontalPagingScroll both pick a page by rounding the scroll
 * offset. The scroll view's end-state listener fades the arrow at each end, and background music
 * pauses and resumes with the activity.
 */
package com.dalnono.android;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalnono.android.dialogs.ProgressActivity;
import com.dalnono.android.net.Connection;
import com.dalnono.android.net.data.Gallery;
import com.dalnono.android.views.EventfulHorizontalScrollView;
import com.dalnono.android.views.HorizontalImageView;
import com.dalnono.android.views.HorizontalPagingScroll;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages through the server's photo gallery one screen width per page, each photo with its caption.
 */
public class DjangoImageActivity extends ProgressActivity {

	private HorizontalPagingScroll fPageScroll;
	private HorizontalImageView fPageView;
	private ImageView fLeft;
	private ImageView fRight;
	/**
	 * Read by the DataSource on every measure and draw, so it should change only just before
	 * reloadData; until the reply arrives it is empty and the strip has zero width.
	 */
	private ArrayList<Gallery> fGallery = new ArrayList<Gallery>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.imagebrowser);

		fPageScroll = (HorizontalPagingScroll) findViewById(R.id.pageScroll);
		fPageView = (HorizontalImageView) findViewById(R.id.pageImages);

		// Each page is the full display width, so the strip is this width times the number of
		// photos.
		final int width = getWindowManager().getDefaultDisplay().getWidth();

		fPageView.initWithDataSource(width, new HorizontalImageView.DataSource() {
			@Override
			public int numberImages() {
				return fGallery.size();
			}

			@Override
			public String caption(int num) {
				return fGallery.get(num).getCaption();
			}

			@Override
			public String imageUrl(int num) {
				return fGallery.get(num).getPhotoUrl();
			}

			@Override
			public void selectedImage(int num) {
			}

			@Override
			public void loadingImage(int count) {
			}

			@Override
			public void stopLoadingImage(int count) {
			}
		});

		fLeft = (ImageView) findViewById(R.id.leftButton);
		fLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rounds the offset to the nearest page: with width 480 and scrollX 700, (700 +
				// 240) / 480 = 1, so the left arrow aims at 0 and the right one at 960.
				int cscroll = (fPageScroll.getScrollX() + width / 2) / width;
				fPageScroll.smoothScrollTo((cscroll - 1) * width, 0);
			}
		});

		fRight = (ImageView) findViewById(R.id.rightButton);
		fRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int cscroll = (fPageScroll.getScrollX() + width / 2) / width;
				fPageScroll.smoothScrollTo((cscroll + 1) * width, 0);
			}
		});

		fPageScroll.setListener(new EventfulHorizontalScrollView.Listener() {
			@Override
			public void stateChanged(boolean aAtLeft, boolean aAtRight) {
				fLeft.setImageResource(aAtLeft ? R.drawable.left_arrow_fade : R.drawable.left_arrow);
				fRight.setImageResource(aAtRight ? R.drawable.right_arrow_fade : R.drawable.right_arrow);
			}
		});

		showProgress();

		Connection.send(new Connection.RequestUrl("http://images.example/api/gallery.android.json"),
				new Connection.Callback() {
					@Override
					public void success(JSONObject aResult) {
						dismissProgress();
						// The gallery list is a top-level array, which Connection hands over under
						// "array".
						JSONArray array = aResult.optJSONArray("array");
						// Clearing first makes a reply replace the list rather than add to it;
						// entries that aren't objects are skipped, and a missing "array" leaves
						// the list empty.
						fGallery.clear();
						for (int i = 0; array != null && i < array.length(); i++) {
							JSONObject ji = array.optJSONObject(i);
							if (ji != null) {
								fGallery.add(new Gallery(ji));
							}
						}
						fPageView.reloadData();
					}

					@Override
					public void failure() {
						dismissProgress();
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Detaches the view from Cache and recycles its bitmaps before the activity goes away.
		fPageView.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DjangoApplication.sharedApplication().pauseBackgroundMusic();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DjangoApplication.sharedApplication().resumeBackgroundMusic();
	}
}
