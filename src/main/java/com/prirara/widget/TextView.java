/*
 * Extends the platform TextView so text size, padding, layout params, minimum sizes, max width,
 * line spacing and compound drawable padding pass through ScreenFitHelper. Constructors given
 * attributes re-apply the inflated text size and padding through the overrides. Padding and layout
 * params are converted only on their first set, the rest on every call, and text size always
 * reaches the base class in pixels.
 */
package com.prirara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class TextView extends android.widget.TextView {
	// padding and layout params are scaled to the screen only on their first set
	private int paddingFitted = 0;
	private int layoutFitted = 0;

	public TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTextSizeAndPadding(context, attrs);
	}

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTextSizeAndPadding(context, attrs);
	}

	public TextView(Context context) {
		super(context);
	}

	private void applyTextSizeAndPadding(Context context, AttributeSet attrs) {
		// getTextSize returns pixels; the one-argument override converts them with getFitSize and
		// applies the result in pixels.
		this.setTextSize(getTextSize());
		this.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
				getPaddingBottom());
	}

	@Override
	public void setCompoundDrawablePadding(int pad) {
		super.setCompoundDrawablePadding(ScreenFitHelper.getFitSize(this, pad));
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
	public void setLineSpacing(float add, float mult) {
		// add is cast to int before fitting, so 2.7 becomes 2; mult is passed unchanged.
		super.setLineSpacing(
				ScreenFitHelper.getFitHeight(this.getContext(), (int) add),
				mult);
	}

	@Override
	public void setMaxWidth(int maxpixels) {
		// -1 and Integer.MAX_VALUE are forwarded as given; any other width is converted through
		// the Context overload.
		int ret = (maxpixels == -1 || maxpixels == Integer.MAX_VALUE) ? maxpixels
				: ScreenFitHelper.getFitWidth(this.getContext(), maxpixels);
		super.setMaxWidth(ret);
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

	@Override
	public void setTextSize(float size) {
		// Goes through the two-argument override below, so the converted size is applied as
		// pixels.
		setTextSize(0, ScreenFitHelper.getFitSize(this, (int) size));
	}

	// sizes are always applied in pixels (unit 0), whatever unit is passed
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(0, size);
	}
}
