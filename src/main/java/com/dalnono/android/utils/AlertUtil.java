package com.dalnono.android.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class AlertUtil {

	/**
	 * Shows an alert with the given title and message, and an OK button that closes it.
	 */
	public static void message(Activity activity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
}
