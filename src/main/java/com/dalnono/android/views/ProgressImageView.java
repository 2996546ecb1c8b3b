/*
 * Draws the ScaleImageView content, then reveals a fixed overlay drawable from the left edge in
 * proportion to the progress value.
 */
package com.dalnono.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dalnono.android.R;

public class ProgressImageView extends ScaleImageView {
	private Drawable overlay;
	private float progress;
	
	public ProgressImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	public ProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public ProgressImageView(Context context) {
		super(context);
	}

	/**
	 * The overlay is loaded only when the altimage attribute is present, whatever its value; the
	 * one-argument constructor skips this, so that view has no overlay.
	 */
	private void initialize(AttributeSet attrs) {
		TypedArray pia = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressImageView);
		String id = pia.getString(R.styleable.ProgressImageView_altimage);
		pia.recycle();
		if (id != null) {
			overlay = getContext().getResources().getDrawable(R.drawable.mm_3_chain_d);
		}
	}
	
	public void setProgress(float value)
	{
		progress = value;
		invalidate();
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (overlay != null) {
			if (progress > 0.0f) {
				overlay.setBounds(0,0,getWidth(),getHeight());
				// Clip width is progress times view width, so 0.5 on 200 px shows 100 px; save and
				// restore keep the clip to the overlay alone.
				Rect r = new Rect(0,0,(int)(getWidth() * progress),getHeight());
				canvas.save();
				canvas.clipRect(r);
				overlay.draw(canvas);
				canvas.restore();
			}
		}
	}
}
