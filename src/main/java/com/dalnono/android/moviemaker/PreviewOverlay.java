/*
 * Shows an image file on a zoomable preview page with next and back buttons, decoding it only
 * after the slide-in finishes. A missing file leaves the view empty rather than failing, and
 * unloading detaches the bitmap before recycling it. writeImage hands saving to the image view.
 */
package com.dalnono.android.moviemaker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ZoomControls;

import com.dalnono.android.R;
import com.dalnono.android.views.ImageResizeView;

import java.io.File;
import java.io.IOException;

public class PreviewOverlay extends FormOverlay {
	private File fFile;
	private Bitmap fBitmap;
	private ImageResizeView fImageView;
	private ZoomControls fZoom;

	public PreviewOverlay(File file, Activity activity, int layoutID, Callback callback) {
		super(activity, layoutID, callback);
		// Assigned after the base constructor has run initialize, so only viewDidLoad and later
		// read it.
		fFile = file;
	}

	@Override
	public boolean canGoBack() {
		return true;
	}

	@Override
	protected void initialize() {
		fImageView = (ImageResizeView)findViewById(R.id.previewframe);
		
		View view = findViewById(R.id.next);
		// Next always reports 0 to the callback; back slides the page out.
		view.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doGoNext(0); } });
		view = findViewById(R.id.back);
		view.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doGoBack(); } });
		
		fZoom = (ZoomControls)findViewById(R.id.zoomControls);
		fZoom.setOnZoomInClickListener(new View.OnClickListener() { public void onClick(View v) { fImageView.zoomIn(); } });
		fZoom.setOnZoomOutClickListener(new View.OnClickListener() { public void onClick(View v) { fImageView.zoomOut(); } });
	}

	@Override
	public void viewDidLoad() {
		// When the file is absent no bitmap is decoded and fBitmap stays null.
		if (fFile.exists()) {
			fBitmap = BitmapFactory.decodeFile(fFile.getAbsolutePath());
			fImageView.setImageBitmap(fBitmap);
		}
	}

	@Override
	public void viewDidUnload() {
		// The view lets go of the bitmap first so it never draws a recycled one.
		fImageView.setImageBitmap(null);
		// no bitmap is loaded when the file was missing
		if (fBitmap != null) fBitmap.recycle();
		
		fBitmap = null;
	}
	
	/**
	 * A failure to write the file reaches the caller.
	 */
	public void writeImage(File file) throws IOException {
		fImageView.writeImage(file);
	}
}
