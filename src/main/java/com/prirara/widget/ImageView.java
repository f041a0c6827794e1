/*
 * Extends the platform ImageView so padding, layout params and minimum sizes pass through
 * ScreenFitHelper before reaching the base view. Constructors given attributes re-set the inflated
 * padding through the overridden setPadding, which converts it because it is the first padding
 * set. Later padding and layout params are forwarded unchanged, while minimum sizes are converted
 * on every call.
 */
package com.prirara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ImageView extends android.widget.ImageView {
	// padding and layout params are scaled to the screen only on their first set
	private int paddingFitted = 0;
	private int layoutFitted = 0;

	public ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyPadding(context, attrs);
	}

	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyPadding(context, attrs);
	}

	public ImageView(Context context) {
		super(context);
	}

	private void applyPadding(Context context, AttributeSet attrs) {
		// Field initializers run after super() returns, so paddingFitted is 0 here and this call
		// is the converted one; a view built from a Context alone skips this step.
		this.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
				getPaddingBottom());
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {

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
