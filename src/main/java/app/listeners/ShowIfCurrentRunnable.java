/*
 * Deferred binding step for a dialog. It is built with the dialog, its activity and its icon and
 * text views, and run later. It passes those views to AppUtils.bindDialogViews only if
 * AppUtils.dialog still holds this dialog and the dialog is showing.
 */
package app.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.AppUtils;

public final class ShowIfCurrentRunnable implements Runnable {
    public final Dialog dialog;
    public final Activity activity;
    public final View view;
    public final ImageView icon;
    public final TextView titleView;
    public final TextView bodyView;
    public final TextView footerView;
    public ShowIfCurrentRunnable(Dialog dialog, Activity activity, View view, ImageView baseIcon,
            TextView baseTitle, TextView baseBody, TextView baseFooter) {
        this.dialog = dialog;
        this.activity = activity;
        this.view = view;
        this.icon = baseIcon;
        this.titleView = baseTitle;
        this.bodyView = baseBody;
        this.footerView = baseFooter;
    }
    public void run() {
        // Only bind when this dialog is still the active one and showing.
        Dialog cur = AppUtils.dialog;
        // A dialog that was dismissed, or replaced in AppUtils.dialog, before this runs makes the
        // task do nothing, so views of a stale dialog are not bound.
        if (cur == dialog && dialog.isShowing()) {
            AppUtils.bindDialogViews(activity, view, icon, titleView, bodyView, footerView);
        }
    }
}
