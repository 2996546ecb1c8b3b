/*
 * Reports after every layout and every scroll whether the view rests at its left or right end.
 * DjangoImageActivity uses these reports to fade its arrows.
 */
package com.dalnono.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells its listener whether it stands at its left or right end
 * whenever it is laid out or scrolled.
 */
public class EventfulHorizontalScrollView extends HorizontalScrollView {

	public interface Listener {
		public void stateChanged(boolean atLeft, boolean atRight);
	}

	private Listener fListener;

	public EventfulHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EventfulHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EventfulHorizontalScrollView(Context context) {
		super(context);
	}

	public void setListener(Listener listener) {
		fListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Notifying after layout too gives the listener the state before any scroll happens, such
		// as content that already fits.
		notifyState();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		notifyState();
	}

	private void notifyState() {
		if (fListener != null) {
			View child = getChildAt(0);
			// The range is the child's width minus the view's own width; with no child it is 0,
			// and with a narrower child it is negative, so both flags come out true.
			int range = child == null ? 0 : child.getWidth() - getWidth();
			fListener.stateChanged(getScrollX() <= 0, getScrollX() >= range);
		}
	}
}
