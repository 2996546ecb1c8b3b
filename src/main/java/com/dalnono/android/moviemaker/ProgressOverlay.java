package com.dalnono.android.moviemaker;

import android.app.Activity;
import android.util.Log;

import com.dalnono.android.R;
import com.dalnono.android.oddcast.OddcastConnection;
import com.dalnono.android.oddcast.OddcastMonitor;
import com.dalnono.android.utils.AlertUtil;
import com.dalnono.android.views.ProgressImageView;

/**
 * Sends a video request with image data to a remote service once the page has slid in, then queues
 * a status monitor on its response and mirrors the reported progress in the progress view.
 * Completion stores the video URL and reports goNext(0); every failure path shows an alert and
 * slides the page back. The user cannot go back while it runs, and unloading cancels a running
 * monitor.
 */
public class ProgressOverlay extends FormOverlay {
	private int fVideoID;
	private byte []fImageData;
	private OddcastMonitor.MonitorStatus fStatus;
	private ProgressImageView fProgress;
	private String fCompleteUrl;

	public ProgressOverlay(int videoID, byte []imageData, Activity activity, int layoutID, Callback callback) {
		super(activity, layoutID, callback);
		fVideoID = videoID;
		fImageData = imageData;
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	protected void initialize() {		
		fProgress = (ProgressImageView)findViewById(R.id.progress);
	}
	
	private void enqueueResponse(String response) {
		// fProgress is cleared on unload once a monitor exists, so this check stops a second
		// monitor from starting after the page has gone.
		if (fProgress != null) {
			fStatus = new OddcastMonitor.MonitorStatus(response) {
				public void doException(Throwable e) {
					Log.d("Django", "Error contacting Oddcast", e);
					AlertUtil.message(getActivity(), "Network Error", "There was a problem contacting the Oddcast servers: " + e.toString());
					doGoBack();
				}
	
				public void doInProgress(String progress) {
					// Progress arrives as a percentage string, so "42.5" becomes 0.425 for the
					// view.
					float per = Float.parseFloat(progress) / 100.0f;
					fProgress.setProgress(per);
				}
	
				public void doComplete(String videoURL) {
					fCompleteUrl = videoURL;
					doGoNext(0);
				}
	
				public void doError(String errorStatus) {
					// Codes 201 to 203 get fixed messages; any other code is shown as its number.
					int error = Integer.parseInt(errorStatus);
	
					String errMessage;
					switch (error) {
					case 201:
						errMessage = "Unable to detect a face in the picture";
						break;
					case 202:
						errMessage = "Image processing failed";
						break;
					case 203:
						errMessage = "Video generation failed";
						break;
					default:
						errMessage = "Erro code " + error;
						break;
					}
	
					AlertUtil.message(getActivity(), "Error", errMessage);
					doGoBack();
				}
			};
			OddcastMonitor.enqueue(fStatus);
		}
	}


	@Override
	public void viewDidLoad() {
		try {		
			OddcastConnection.RequestVideo request = new OddcastConnection.RequestVideo(fVideoID, fImageData) {
				@Override
				public void doSuccess(String response) {
					enqueueResponse(response);
				}
				
				@Override
				public void doFailure(String status) {
					// Status "301" is replaced with readable text before the alert; other statuses
					// are shown as received.
					if (status.equalsIgnoreCase("301")) status = "License is not active";
					AlertUtil.message(getActivity(), "Error", "Error contacting Oddcast: " + status);
					doGoBack();
				}
	
				@Override
				public void doException(Throwable e) {
					Log.d("Django", "Error", e);
					AlertUtil.message(getActivity(), "Network Error", "There was a problem contacting the Oddcast servers: " + e.toString());
					doGoBack();
				}
			};
			
			OddcastConnection.enqueueRequest(request);
		}
		catch (Exception e) {
			Log.d("Django", "Error", e);
			AlertUtil.message(getActivity(), "Network Error", "There was a problem contacting the Oddcast servers: " + e.toString());
			doGoBack();
		}
	}

	@Override
	public void viewDidUnload() {
		// Only a running monitor is cancelled; fProgress is cleared in the same step.
		if (fStatus != null) {
			fProgress = null;
			
			fStatus.cancel();
			fStatus = null;
		}
	}
	
	/**
	 * Null until the monitor reports completion.
	 */
	public String getUrl() {
		return fCompleteUrl;
	}
}
