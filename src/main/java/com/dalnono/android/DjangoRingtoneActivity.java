/*
 * Lists the ringtones through RingtoneListAdapter in the ringtoneList view. The app's background
 * music pauses while this screen is hidden and resumes when it returns, and closing uses the
 * push-bottom animation pair.
 */
package com.dalnono.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.dalnono.android.adapters.RingtoneListAdapter;

/**
 * Lists the app's ringtones, each with a preview and an install button.
 */
public class DjangoRingtoneActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ringtone);

		ListView list = (ListView) findViewById(R.id.ringtoneList);
		// The adapter receives this activity as its context.
		list.setAdapter(new RingtoneListAdapter(this));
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

	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_bottom_out, R.anim.push_bottom_in);
	}
}
