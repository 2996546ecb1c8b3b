/*
 * Downloads a JSON list of wallpaper image URLs and shows them in an image table, with a progress
 * dialog while the request is pending. The URLs go into a static list that backs the table's data
 * source. Selecting an entry copies the whole list into DjangoWallpaperActivity and opens it at
 * the chosen index. Background music is paused and resumed with the activity's lifecycle.
 */
package com.dalnono.android;

import android.content.Intent;
import android.os.Bundle;

import com.dalnono.android.dialogs.ProgressActivity;
import com.dalnono.android.net.Connection;
import com.dalnono.android.views.ImageTableView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DjangoWallpaperListActivity extends ProgressActivity {

	private ImageTableView fPageView;
	/**
	 * Static, so it outlives this activity and holds the last successful download; it is refilled
	 * only on a successful response.
	 */
	private static ArrayList<String> wallpaper = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wallpaperlist);

		fPageView = (ImageTableView)findViewById(R.id.showsTable);
		
		fPageView.setDataSource(new ImageTableView.DataSource() {
			
			@Override
			public int getNumber() {
				return wallpaper.size();
			}
			
			@Override
			public String getImageUrl(int number) {
				return wallpaper.get(number);
			}

			@Override
			public void select(int number) {
				doOpenWallpaper(number);
			}
		});
		
		// Dismissed by both callbacks below, so the dialog ends whether or not the request
		// succeeds.
		showProgress();
		
        Connection.RequestQuery req = new Connection.RequestUrl("http://wallpapers.example/api/wallpaper.android.json");
        Connection.send(req, new Connection.Callback() {

			@Override
			public void success(JSONObject aResult) {
				dismissProgress();
				
				JSONArray array = aResult.optJSONArray("wallpaper");
				// A response without a "wallpaper" array leaves the previous list and the table
				// untouched.
				if (array == null) {
					return;
				}
				int len = array.length();
				wallpaper.clear();
				
        		for (int i = 0; i < len; i++) {
        			JSONObject ji = array.optJSONObject(i);
        			
        			// Entries that aren't objects are skipped; an object without "wallpaper_url"
        			// adds an empty string, since optString returns "" for missing keys.
        			if (ji != null)
        				wallpaper.add(ji.optString("wallpaper_url"));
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
	protected void onPause()
	{
		super.onPause();
        DjangoApplication application = DjangoApplication.sharedApplication();
        application.pauseBackgroundMusic();		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
        DjangoApplication application = DjangoApplication.sharedApplication();
        application.resumeBackgroundMusic();
	}
		
    public void finish() {
    	super.finish();
    	overridePendingTransition(R.anim.push_bottom_out, R.anim.push_bottom_in);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The list must be handed over before the intent is sent, because DjangoWallpaperActivity
	 * reads the static copy, not the intent, and uses "page" as an index into it.
	 */
	public void doOpenWallpaper(int which) {
		DjangoWallpaperActivity.setWallpaper(wallpaper);
		Intent intent = new Intent(this, DjangoWallpaperActivity.class);
		intent.putExtra("page", which);
		startActivity(intent);
		
        overridePendingTransition (R.anim.push_top_in, R.anim.push_top_out);
	}
}
