package com.prirara.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Scales sizes given for a 1920x1080 design to the real screen: widths by the width ratio, heights
 * by the height ratio, other sizes by the smaller one. MATCH_PARENT and WRAP_CONTENT stay.
 */
public final class ScreenFitHelper {
    static final float DESIGN_WIDTH = 1920f;
    static final float DESIGN_HEIGHT = 1080f;

    private static float scaleX(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels) / DESIGN_WIDTH;
    }

    private static float scaleY(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels) / DESIGN_HEIGHT;
    }

    private static int scale(int value, float factor) {
        return value <= 0 ? value : Math.max(1, Math.round(value * factor));
    }

    public static int getFitWidth(Context c, int value) {
        return scale(value, scaleX(c));
    }

    public static int getFitHeight(Context c, int value) {
        return scale(value, scaleY(c));
    }

    public static int getFitWidth(View v, int value) {
        return getFitWidth(v.getContext(), value);
    }

    public static int getFitHeight(View v, int value) {
        return getFitHeight(v.getContext(), value);
    }

    public static int getFitSize(View v, int value) {
        return scale(value, Math.min(scaleX(v.getContext()), scaleY(v.getContext())));
    }

    public static ViewGroup.LayoutParams getRealLayoutParams(View v, ViewGroup.LayoutParams params) {
        if (params == null) return null;
        params.width = getFitWidth(v, params.width);
        params.height = getFitHeight(v, params.height);
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) params;
            m.setMargins(getFitWidth(v, m.leftMargin), getFitHeight(v, m.topMargin),
                    getFitWidth(v, m.rightMargin), getFitHeight(v, m.bottomMargin));
        }
        return params;
    }
}
