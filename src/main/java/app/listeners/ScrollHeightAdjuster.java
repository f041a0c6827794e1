package app.listeners;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Runnable that caps and adjusts the height of a scroll view.
 */
public final class ScrollHeightAdjuster implements Runnable {
    // Target ScrollView to cap, the screen-height ratio, and the footer to leave room for.
    public final View scrollView;

    public final float ratio;

    public final View footer;

    /**
     * Adjusts the height of a scroll view to at most a fraction of the
     * screen, optionally leaving room for a footer view, and lets it wrap
     * its content when that fits.
     *
     * @param s  the scroll view
     * @param ratio fraction of the screen height (0..1)
     * @param footer a view to leave room for, may be null
     */
    public ScrollHeightAdjuster(View s, float ratio, View footer) {
        this.scrollView = s;
        this.ratio = ratio;
        this.footer = footer;
    }

    @Override
    public void run() {
        // This reads laid-out sizes, so a footer with height 0 is ignored and a width of 0 falls
        // back to an estimate.
        View s = scrollView;
        try {
            // Measure the display to derive the usable height.
            DisplayMetrics dm = s.getResources().getDisplayMetrics();
            int screenH = dm.heightPixels;
            // Initial cap is a fraction of the screen; later refined against the footer.
            int cap = Math.round(screenH * ratio);
            View row = footer;
            if (row != null) {
                // Cap the scroll area so it leaves room for the footer.
                int rowH = row.getHeight();
                if (rowH > 0) {
                    // Reserve a further 120dp besides the footer.
                    int gap = Math.round(120f * dm.density);
                    // Example: 1080 px screen, 160 px footer and density 2 (gap 240) give avail
                    // 680, so cap stays min(648, 680) = 648. An avail of 80 or less is ignored, so
                    // a tall footer cannot collapse the view.
                    int avail = screenH - rowH - gap;
                    if (avail > 80) {
                        cap = Math.min(cap, avail);
                    }
                }
            }
            // Measure the content's natural height.
            int contentH = 0;
            // A view that is not a ScrollView throws here, and the catch leaves the layout
            // untouched.
            ScrollView sv = (ScrollView) s;
            View child = sv.getChildAt(0);
            if (child != null) {
                int width = s.getWidth();
                // Before layout the width is 0, so screen width minus 48dp is used instead.
                // Example: 1080 px at density 2 gives 984.
                if (width <= 0) width = dm.widthPixels - Math.round(dm.density * 48f);
                // Measure with the viewport width and unbounded height so the child reports its full content height.
                int wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                child.measure(wSpec, unbounded);
                int pad = s.getPaddingTop() + s.getPaddingBottom();
                contentH = child.getMeasuredHeight() + pad;
            }
            // Wrap the content when it fits, otherwise cap the height.
            ViewGroup.LayoutParams lp = s.getLayoutParams();
            if (lp == null) return;
            // A contentH of 0, which happens when there is no child, takes the cap branch.
            if (contentH > 0 && contentH <= cap) {
                // Content fits: let the view wrap it.
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                // Too tall or not measured: cap the height so the content scrolls.
                lp.height = cap;
            }
            // The new height only takes effect after setLayoutParams requests a layout.
            s.setLayoutParams(lp);
        } catch (Throwable ignored) { }
    }
}
