package com.dalnono.android.moviemaker;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

// a page that slides in over a layout and reports navigation through a callback
public abstract class FormOverlay {
	private Activity fActivity;
	private Callback fCallback;
	private View fView;

	public interface Callback {
		void goNext(int id);
		void goBack();
	}
	
	/**
	 * initialize() runs from this constructor, before the subclass constructor body. Fields a
	 * subclass sets in its constructor are still null or 0 inside initialize().
	 */
	public FormOverlay(Activity activity, int layoutID, Callback callback) {
		// Inflated without a parent. Layout params are supplied when the view is added in
		// presentOverlay.
		fView = activity.getLayoutInflater().inflate(layoutID, null);
		fActivity = activity;
		fCallback = callback;

		initialize();
	}
	
	public View getView() { return fView; }
	
	public View findViewById(int id) {
		return fView.findViewById(id);
	}
	
	protected Activity getActivity() {
		return fActivity;
	}

	abstract protected void initialize();
	
	/**
	 * Back reaches the callback only after the slide-out animation ends.
	 */
	protected void doGoBack() {
		removeOverlay();
	}
	
	/**
	 * Next goes straight to the callback, with no animation, and leaves the overlay attached.
	 */
	protected void doGoNext(int value) {
		fCallback.goNext(value);
	}
	
	public abstract boolean canGoBack();
	
	abstract public void viewDidLoad();
	
	public void viewDidUnload() {}

	/**
	 * root must be a RelativeLayout, or the cast fails.
	 */
	public void presentOverlay(View root) {
		// close the keyboard before we hide the page completely...
		InputMethodManager imm = (InputMethodManager)fActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

		// Kept invisible until the animation starts, so the page does not flash in its final place
		// for a frame.
		fView.setVisibility(View.INVISIBLE);
		RelativeLayout layout = (RelativeLayout)root;
		RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		l.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addView(fView, l);
		
		// Slides in from one parent width to the right to its final place over 500 ms. The reverse
		// animation below slides it back out.
		Animation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);

		translate.setDuration(500);
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// tell the page it's completed load when animation finished
				viewDidLoad();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				// make it visible when animation starts
				fView.setVisibility(View.VISIBLE);
			}
		});
		fView.startAnimation(translate);
	}

	public void removeOverlay() {
		Animation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		translate.setDuration(500);
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// make sure unload happens once the animation is over...
				viewDidUnload();

				// reset the view's state before detaching it...
				fView.setVisibility(View.VISIBLE);
				fView.clearAnimation();
				
				// remove the view from the layout it was added to...
				ViewGroup root = ((ViewGroup)fView.getParent());
				root.removeView(fView);
				
				fCallback.goBack();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		fView.startAnimation(translate);
	}
}
