/*
 * Extends the platform ListView so divider height, minimum sizes, layout params and padding pass
 * through ScreenFitHelper before reaching the base view. Divider height and minimum sizes are
 * converted on every call. Layout params and padding are converted only on their first set, so
 * values read back and set again are not converted twice.
 */
package com.prirara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ListView extends android.widget.ListView {
	// padding and layout params are scaled to the screen only on their first set
	private int paddingFitted = 0;
	private int layoutFitted = 0;

	public ListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListView(Context context) {
		super(context);
	}

	@Override
	public void setDividerHeight(int height) {
		super.setDividerHeight(ScreenFitHelper.getFitHeight(this, height));
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {

		// The counter stays at 0 until the first call and then at 1, because it is incremented
		// only in this branch.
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
