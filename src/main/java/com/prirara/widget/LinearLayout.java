/*
 * Extends the platform LinearLayout so sizes given to it pass through ScreenFitHelper. Minimum
 * sizes are converted on every call, and layout params and padding only on their first set.
 * setAutoLayoutParams converts params and marks them done at once, so later setLayoutParams calls
 * keep what they are given.
 */
package com.prirara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class LinearLayout extends android.widget.LinearLayout {
	// padding and layout params are scaled to the screen only on their first set
	private int paddingFitted = 0;
	private int layoutFitted = 0;

	public LinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayout(Context context) {
		super(context);
	}

	public void setAutoLayoutParams(ViewGroup.LayoutParams params) {
		layoutFitted = 1;
		super.setLayoutParams(ScreenFitHelper.getRealLayoutParams(this, params));
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {

		// Example: the first call converts its params and sets the counter to 1; a second call
		// with params from getLayoutParams() passes them as given, so the converted values are not
		// converted again.
		if (layoutFitted == 0) {
			super.setLayoutParams(ScreenFitHelper.getRealLayoutParams(this,
					params));
			layoutFitted += 1;
		} else {
			super.setLayoutParams(params);
		}
	}

	@Override
	public void setMinimumHeight(int minHeight) {
		super.setMinimumHeight(ScreenFitHelper.getFitHeight(this, minHeight));
	}

	@Override
	public void setMinimumWidth(int minWidth) {
		super.setMinimumWidth(ScreenFitHelper.getFitWidth(this, minWidth));
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		if (paddingFitted == 0) {
			super.setPadding(ScreenFitHelper.getFitWidth(this, left),
					ScreenFitHelper.getFitHeight(this, top),
					ScreenFitHelper.getFitWidth(this, right),
					ScreenFitHelper.getFitHeight(this, bottom));
			paddingFitted += 1;
		} else {
			super.setPadding(left, top, right, bottom);
		}
	}
}
