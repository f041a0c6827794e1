/*
 * Runnable that does one of several small UI jobs picked by kind, using three untyped slots whose
 * meaning changes per kind. Kind 0 imports a link typed into a dialog; 1 and 3 show a server
 * address and its QR code; 2 scrolls a panel into view; 4 logs in and posts the parsed JSON to a
 * UiUpdateTask; 5 requests focus. Any other kind starts a low-priority BackgroundTask thread. Each
 * constructor must fill the slots in the order its branch casts them.
 */
package app.listeners;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.dialogs.DialogHolder;
import app.util2.AppUtils;
import app.tasks.BackgroundTask;

import com.hd.zhibo.R;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.ui.SplashActivity;

import org.json.JSONObject;

public final class UiTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public UiTask(EditText text, Dialog dialog, DialogHolder holder) {
        this.kind = 0;
        this.first = text;
        this.second = dialog;
        this.third = holder;
    }

    /**
     * Kind 5 layout: the view goes in first, the dialog in second and the activity in third.
     */
    public UiTask(SplashActivity activity, Dialog dialog, View view) {
        this.kind = 5;
        this.third = activity;
        this.second = dialog;
        this.first = view;
    }

    /**
     * General form, used for the other kinds: owner goes to third, and value and extra go to first
     * and second.
     */
    public UiTask(Object owner, Object value, Object extra, int kind) {
        this.kind = kind;
        this.third = owner;
        this.first = value;
        this.second = extra;
    }

    public final void run() {
        switch(kind) {
        case 0:
            EditText edit = (EditText)first;
            // Missing text becomes an empty string, which fails the length check below. The dialog
            // is dismissed before the holder check, so it closes even when there is no holder.
            String url = edit == null || edit.getText() == null ? "" : edit.getText().toString().trim();
            Dialog dialog = (Dialog)second;
            dialog.dismiss();
            DialogHolder holder = (DialogHolder)third;
            if(holder == null) break;
            MainPanel owner = ((SettingsClickListener)holder.target).host;
            // A trimmed link shorter than 8 characters is reported as invalid. A longer one is
            // downloaded on a new thread named url-import.
            if(url != null && url.trim().length() >= 8) {
                owner.showToast(AppUtils.localize("urlimport.loading", "Downloading…", "正在下载…"));
                new Thread(new app.listeners.BackgroundTask(owner, url, 0), "url-import").start();
            } else {
                owner.showToast(AppUtils.localize("urlimport.bad", "Invalid link", "链接无效"));
            }
            break;
        case 1:
            Dialog current = AppUtils.infoDialog;
            ImageLoadTask2 task = (ImageLoadTask2)third;
            // Results are applied only if the current info dialog is the one that started the load
            // and it is still showing, so a late result for a closed or replaced dialog is
            // dropped.
            if(current == task.first && current.isShowing()) {
                if(task.second != null) {
                    String url2 = (String)first;
                    if(url2 != null && url2.length() > 0) {
                        TextView label1 = (TextView)task.second;
                        label1.setText(AppUtils.localize("emptyHome.browserHint", "Open in browser ", "浏览器输入 ") + url2);
                    } else {
                        TextView label2 = (TextView)task.second;
                        label2.setText(AppUtils.localize("emptyHome.noLan", "Waiting for LAN address…", "等待局域网地址…"));
                    }
                }
                if(task.third != null) {
                    Bitmap bitmap = (Bitmap)second;
                    // A null bitmap clears the image and makes it INVISIBLE, which keeps its
                    // layout space.
                    if(bitmap != null) {
                        task.third.setImageBitmap(bitmap);
                        task.third.setVisibility(View.VISIBLE);
                    } else {
                        task.third.setImageBitmap(null);
                        task.third.setVisibility(View.INVISIBLE);
                    }
                }
            }
            break;
        case 2:
            MainPanel panelHost = (MainPanel)third;
            ScrollView holderScroll = (ScrollView)first;
            View panel = (View)second;
            // Does nothing until the panel has a height and the host panel is showing.
            if(!panelHost.isShowing() || holderScroll == null || panel == null || panel.getHeight() <= 0) break;
            View holderScrollView = holderScroll.getChildAt(0);
            if(holderScrollView != null) {
                View target = panel;
                int offsetY = 0;
                // Sums each view's top offset up the parent chain to get the panel's y inside the
                // scroll content, stopping at the scroll view or its child.
                while(target != null && target != holderScrollView && target != holderScroll) {
                    offsetY += target.getTop();
                    if(target.getParent() instanceof View) {
                        target = (View)target.getParent();
                    } else break;
                }
                int padding = AppUtils.widthPx(panelHost.hostActivity, 12);
                int lastScroll = panel.getHeight() + offsetY;
                int viewHeight = holderScroll.getHeight();
                if(viewHeight <= 0) break;
                int panelHeight = Math.max(0, holderScrollView.getHeight() - viewHeight);
                int viewTop = holderScroll.getScrollY();
                // Scrolls as little as needed to show the panel with padding. Example: offset 500,
                // height 200, padding 24, view height 400, scroll 0 gives 476 >= 0, then bottom
                // 724 > 400, so the target is 324. A panel already in view keeps the scroll; one
                // above it scrolls up to offset minus padding. The result is clamped to 0 through
                // content height minus view height.
                int targetScroll = offsetY - padding;
                if(targetScroll >= viewTop) {
                    lastScroll += padding;
                    if(lastScroll > viewTop + viewHeight) targetScroll = lastScroll - viewHeight;
                    else targetScroll = viewTop;
                }
                if(targetScroll < 0) targetScroll = 0;
                if(targetScroll > panelHeight) targetScroll = panelHeight;
                if(targetScroll != viewTop) holderScroll.scrollTo(0, targetScroll);
            }
            break;
        case 3:
            QrLoginTask qrHolder = (QrLoginTask)third;
            if(qrHolder.host.isShowing()) {
                String lanUrl = (String)first;
                Bitmap qrBitmap = (Bitmap)second;
                MainPanel qrPanel = qrHolder.host;
                if(qrPanel.lanQrSubtitle != null) {
                    if(lanUrl != null && lanUrl.length() > 0) {
                        qrPanel.lanQrSubtitle.setText(AppUtils.localize("settings.customQrHint", "Or open in a browser", "浏览器也可输入") + " " + lanUrl);
                    } else {
                        qrPanel.lanQrSubtitle.setText(AppUtils.localize("emptyHome.noLan", "Waiting for LAN address…", "等待局域网地址…"));
                    }
                }
                if(qrPanel.lanQrImage != null) {
                    if(qrBitmap == null) {
                        qrPanel.lanQrImage.setImageBitmap(null);
                    } else {
                        qrPanel.lanQrImage.setImageBitmap(qrBitmap);
                        View qrFrame = qrPanel.rootView.findViewById(R.id.lan_qr_frame);
                        // Once a bitmap is set, a kind-1 QrLoginTask is posted to the frame's
                        // queue, so it runs later on the UI thread after this update.
                        if(qrFrame != null) qrFrame.post(new QrLoginTask(qrPanel, 1));
                    }
                }
            }
            break;
        case 4:
            // Kind 4 makes the login call on whichever thread runs this task, parses the reply,
            // and posts the result to the activity's UI thread as UiUpdateTask kind 4.
            JSONObject loginResult = AppUtils.parseJson(Pcdn.accountLogin((String)first, (String)second, ""));
            ((MainPanel)third).hostActivity.runOnUiThread(new UiUpdateTask(this, loginResult, 4));
            break;
        case 5:
            // Focus is requested only while the dialog is still showing.
            if(((Dialog)second).isShowing()) ((View)first).requestFocus();
            break;
        default:
            Context context = (SplashActivity)third;
            String value = (String)first;
            String hash = (String)second;
            // A thread starts only for a non-empty value and a hash of exactly 64 characters. It
            // gets the application context and the lowercased hash, and runs at minimum priority.
            if(context != null && value != null && !value.isEmpty() && hash != null && hash.length() == 64) {
                Context appContext = context.getApplicationContext();
                String lowerHash = hash.toLowerCase();
                Thread thread = new Thread(new BackgroundTask(appContext, value, lowerHash, 1), "ms-crash-upload");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }
    }
}
