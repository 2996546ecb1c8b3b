package com.dalnono.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A scroll view whose pages are its own width: when a drag ends it settles on the nearest page.
 */
public class HorizontalPagingScroll extends EventfulHorizontalScrollView {

	public HorizontalPagingScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalPagingScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalPagingScroll(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int width = getWidth();
			if (width > 0) {
				int page = (getScrollX() + width / 2) / width;
				smoothScrollTo(page * width, 0);
			}
		}
		return result;
	}
}
