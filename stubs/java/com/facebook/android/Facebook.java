/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): it signs in locally and
 * completes, and dialog() logs its action and parameters and completes. Only the members the app
 * calls are here.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Facebook {
	public static final int FORCE_DIALOG_AUTH = -1;

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	private final String fAppId;
	private String fAccessToken;
	private long fAccessExpires;

	public Facebook(String appId) {
		fAppId = appId;
	}

	public String getAccessToken() {
		return fAccessToken;
	}

	public long getAccessExpires() {
		return fAccessExpires;
	}

	public boolean isSessionValid() {
		return fAccessToken != null && System.currentTimeMillis() < fAccessExpires;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		fAccessToken = "local-" + fAppId + "-" + System.currentTimeMillis();
		fAccessExpires = System.currentTimeMillis() + 3600 * 1000L;
		Bundle values = new Bundle();
		values.putString("access_token", fAccessToken);
		listener.onComplete(values);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		StringBuilder text = new StringBuilder("dialog ").append(action);
		for (String key : parameters.keySet()) {
			text.append(' ').append(key).append('=').append(parameters.get(key));
		}
		Log.i("Facebook", text.toString());
		listener.onComplete(new Bundle());
	}
}
