package com.dalnono.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.dalnono.android.R;

/**
 * Base activity with a reference-counted translucent progress dialog.
 */
public class ProgressActivity extends Activity {
	public static final int PADDINGDATE = 30;
	public static final int PADDINGSHOW = 70;

	private Dialog dialog;
	private int fShowCount;
	
	/**
	 * Display a progress dialog indicating that we're doing something in the background.
	 * Each call must be balanced by a call to dismissProgress(); the dialog is only
	 * dismissed once all callers have done so.
	 */
	public void showProgress(int padding) {
		// A new dialog restarts the count, so counts left from a dialog that closed some other way
		// do not carry over.
		if (isShowingProgress() == false) {
			fShowCount = 0;
			dialog = new Dialog(ProgressActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.customprogress);
			dialog.show();
	
			final View root = dialog.findViewById(R.id.layout_root);
			// The post runs after layout, when widths are known. The null check skips it if the
			// dialog was already dismissed.
			root.post(new Runnable() {
				public void run() {
					if (dialog != null) {
						View v = dialog.findViewById(R.id.progressBar);
	
						int dwidth = root.getWidth();
						int dheight = root.getHeight();
	
						int pwidth = v.getWidth();
						int pheight = v.getHeight();
						
						// The bar is centred, then shifted right by padding dp. PADDINGSHOW also
						// moves it down 30 dp. For example, at density 2 with PADDINGSHOW: x +=
						// 140 px, y += 60 px.
						int x = (dwidth - pwidth) / 2;
						int y = (dheight - pheight) / 2;
						
						float scale = getResources().getDisplayMetrics().density;
						if (padding == PADDINGSHOW) y += (int)(PADDINGDATE * scale);
						x+= (int)(padding * scale);
						
						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)v.getLayoutParams();
						p.leftMargin = x;
						p.topMargin = y;
						
						v.setLayoutParams(p);
					}
				}
			});
		}
		fShowCount++;
	}
	
	public void finish() {
		super.finish();
		
		overridePendingTransition(R.anim.push_bottom_out, R.anim.push_bottom_in);
	}
	
	/**
	 * Pausing drops the dialog whatever the count, so the next showProgress starts a fresh one.
	 */
	protected void onPause() {
		super.onPause();
		
		if (isShowingProgress()) {
			dialog.dismiss();
			dialog = null;
			fShowCount = 0;
		}
	}
	
	/**
	 * Shortcut method to show the progress dialog without extra padding.
	 */
	public void showProgress() {
		showProgress(0);
	}
	
	/**
	 * Check to see whether the progress dialog is still visible
	 * 
	 * @return true if the progress dialog is visible
	 */
	public boolean isShowingProgress() {
		return (dialog != null) && dialog.isShowing();
	}
	
	/**
	 * Dismiss the progress dialog.
	 */
	public void dismissProgress() {
		// Extra dismiss calls never push the count below zero.
		if (fShowCount > 0) fShowCount --;
		if (fShowCount == 0) {
			if (isShowingProgress()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}
}
