/*
 * Walks the user through making a movie as a stack of overlays on rootView. A scene button opens
 * the source picker, and the gallery or camera photo opens a preview. The preview's framed picture
 * goes to a progress overlay, whose URL then opens the video activity. fOverlays mirrors the
 * screen with the topmost overlay last: goNext acts on whichever type is on top, and goBack pops
 * one entry. A "make new" result from the video activity clears the whole stack, and background
 * music follows pause and resume.
 */
package com.dalnono.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dalnono.android.moviemaker.AltPreviewOverlay;
import com.dalnono.android.moviemaker.FormOverlay;
import com.dalnono.android.moviemaker.ImagePickerOverlay;
import com.dalnono.android.moviemaker.PreviewOverlay;
import com.dalnono.android.moviemaker.ProgressOverlay;
import com.dalnono.android.utils.AlertUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Movie maker: pick a scene, take or pick a photo, frame it, send it to Oddcast and open the
 * finished movie. Each step is a FormOverlay presented over the rootView layout.
 */
public class DjangoMovieMakerActivity extends Activity implements FormOverlay.Callback {
	/**
	 * Request codes that let onActivityResult tell the gallery, camera and video results apart.
	 */
	private static final int REQUEST_PHOTO = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_VIDEO = 3;

	private View fRoot;
	private ArrayList<FormOverlay> fOverlays = new ArrayList<FormOverlay>();
	/**
	 * Scene 1, 2 or 3 from the last scene button tapped, later handed to the progress overlay.
	 */
	private int fScene;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.moviemaker);
		fRoot = findViewById(R.id.rootView);

		int[] scenes = { R.id.scene1, R.id.scene2, R.id.scene3 };
		for (int i = 0; i < scenes.length; i++) {
			// A per-iteration final copy, so each listener keeps its own scene number.
			final int scene = i + 1;
			findViewById(scenes[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fScene = scene;
					present(new ImagePickerOverlay(DjangoMovieMakerActivity.this,
							R.layout.overlay_picksource, DjangoMovieMakerActivity.this));
				}
			});
		}
	}

	private void present(FormOverlay overlay) {
		// Every presented overlay must be added here, since goNext, goBack and onBackPressed all
		// act on the list's last entry.
		fOverlays.add(overlay);
		overlay.presentOverlay(fRoot);
	}

	private FormOverlay top() {
		return fOverlays.isEmpty() ? null : fOverlays.get(fOverlays.size() - 1);
	}

	/**
	 * Next from the top overlay: the picker's 0 is the gallery and 1 the camera; a preview's next
	 * sends the framed picture; the progress page's next opens the finished movie.
	 */
	@Override
	public void goNext(int id) {
		FormOverlay overlay = top();
		if (overlay instanceof ImagePickerOverlay) {
			if (id == 0) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				startActivityForResult(pick, REQUEST_PHOTO);
			} else {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
			}
		} else if (overlay instanceof PreviewOverlay || overlay instanceof AltPreviewOverlay) {
			try {
				// The framed image goes to one fixed cache file and is read back whole as bytes,
				// so each new preview overwrites the previous one.
				File framed = new File(getCacheDir(), "framed.jpg");
				if (overlay instanceof PreviewOverlay) {
					((PreviewOverlay) overlay).writeImage(framed);
				} else {
					((AltPreviewOverlay) overlay).writeImage(framed);
				}
				byte[] data = Files.readAllBytes(framed.toPath());
				present(new ProgressOverlay(fScene, data, this, R.layout.overlay_progress, this));
			} catch (IOException e) {
				Log.d("Django", "Unable to frame the picture", e);
				AlertUtil.message(this, "Error", "Unable to use this picture.");
			}
		} else if (overlay instanceof ProgressOverlay) {
			Intent video = new Intent(this, DjangoVideoActivity.class);
			video.putExtra("url", ((ProgressOverlay) overlay).getUrl());
			startActivityForResult(video, REQUEST_VIDEO);
		}
	}

	/**
	 * The top overlay has slid out and removed its view.
	 */
	@Override
	public void goBack() {
		if (!fOverlays.isEmpty()) {
			fOverlays.remove(fOverlays.size() - 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_VIDEO) {
			// Only an OK result whose "request" extra is 1 keeps the maker open: every overlay is
			// unloaded and its view removed, leaving the scene buttons. Any other result from the
			// video activity closes the maker.
			if (resultCode == RESULT_OK && data != null && data.getIntExtra("request", 0) == 1) {
				// Make new: back to the scenes.
				while (!fOverlays.isEmpty()) {
					FormOverlay overlay = fOverlays.remove(fOverlays.size() - 1);
					overlay.viewDidUnload();
					((ViewGroup) fRoot).removeView(overlay.getView());
				}
			} else {
				finish();
			}
		} else if (resultCode == RESULT_OK && data != null) {
			try {
				if (requestCode == REQUEST_PHOTO) {
					present(new AltPreviewOverlay(getContentResolver().openInputStream(data.getData()),
							this, R.layout.overlay_preview, this));
				} else if (requestCode == REQUEST_CAMERA) {
					// The camera returns its picture as a Bitmap in the "data" extra; it is saved
					// as a JPEG at quality 90 so PreviewOverlay can open it as a file.
					Bitmap picture = (Bitmap) data.getExtras().get("data");
					File file = new File(getCacheDir(), "camera.jpg");
					FileOutputStream fos = new FileOutputStream(file);
					picture.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();
					present(new PreviewOverlay(file, this, R.layout.overlay_preview, this));
				}
			} catch (Exception e) {
				Log.d("Django", "Unable to read the picture", e);
				AlertUtil.message(this, "Error", "Unable to read this picture.");
			}
		}
	}

	@Override
	public void onBackPressed() {
		FormOverlay overlay = top();
		// With no overlay open, Back closes the activity; otherwise Back is passed to the top
		// overlay and ignored when that overlay can't go back.
		if (overlay == null) {
			finish();
		} else if (overlay.canGoBack()) {
			overlay.removeOverlay();
		}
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
		// Every close uses the push-bottom animation pair, including closes from onBackPressed and
		// onActivityResult.
		overridePendingTransition(R.anim.push_bottom_out, R.anim.push_bottom_in);
	}
}
