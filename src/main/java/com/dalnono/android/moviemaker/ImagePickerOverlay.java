package com.dalnono.android.moviemaker;

import android.app.Activity;
import android.view.View;

import com.dalnono.android.R;

/**
 * Lets the user choose between photo and camera, reporting the choice through the callback's
 * goNext with 0 for photo and 1 for camera.
 */
public class ImagePickerOverlay extends FormOverlay {
	public ImagePickerOverlay(Activity activity, int layoutID, FormOverlay.Callback callback) {
		super(activity, layoutID, callback);
	}

	@Override
	public boolean canGoBack() {
		return true;
	}

	@Override
	protected void initialize() {
		View v = findViewById(R.id.photo);
		v.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doPhoto(); } });
		v = findViewById(R.id.camera);
		v.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doCamera(); } });
	}

	@Override
	public void viewDidLoad() {
	}

	/**
	 * Nothing needs loading, so viewDidLoad is empty.
	 */
	private void doPhoto() {
		doGoNext(0);
	}

	private void doCamera() {
		doGoNext(1);
	}
}
