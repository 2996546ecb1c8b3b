/*
 * Shows an image decoded from a supplied stream on a zoomable preview page with next and back
 * buttons. The stream is decoded when the slide-in animation ends and closed straight after, so it
 * is read only once per overlay. Unloading detaches the bitmap from the view before recycling it,
 * and writeImage hands saving to the image view.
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
import java.io.InputStream;

public class AltPreviewOverlay extends FormOverlay {
	private InputStream fFile;
	private Bitmap fBitmap;
	private ImageResizeView fImageView;
	private ZoomControls fZoom;

	public AltPreviewOverlay(InputStream file, Activity activity, int layoutID, Callback callback) {
		super(activity, layoutID, callback);
		// Set after the base constructor has already called initialize, so the stream is first
		// touched in viewDidLoad.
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
		fBitmap = BitmapFactory.decodeStream(fFile);
		fImageView.setImageBitmap(fBitmap);
		try {
			fFile.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void viewDidUnload() {
		fImageView.setImageBitmap(null);
		fBitmap.recycle();
		
		fBitmap = null;
	}
	
	public void writeImage(File file) throws IOException {
		fImageView.writeImage(file);
	}
}
