/*
 * Shows a landscape contact-and-licensing screen with a width-clamped panel, localized title, body
 * and button text, a version line, email, website and Telegram lines, and a QR image loaded on a
 * background thread. onCreate builds the views once through setupViews, which also calls
 * applyTexts. onResume reapplies the localized texts each time the screen returns. Any exception
 * during setup is passed to AppUtils.reportCrash instead of crashing the activity.
 */
package com.galnotor.live.ui;

import app.util2.AppUtils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.zhibo.R;

import app.listeners.ActionClickListener;
import app.listeners.ImageLoadTask;
import app.listeners.DialogActionListener;


public final class AboutActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setupViews();
        } catch (Throwable t) {
            AppUtils.reportCrash(this, "AboutActivity.onCreate", t);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        applyTexts();
    }

    public final void setupViews() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_about);

        final View panel = findViewById(R.id.about_panel);
        if (panel != null) {
            AppUtils.resetScales();
            final ViewGroup.LayoutParams pplp = panel.getLayoutParams();
            if (pplp != null) {
                // screenWidth is a static field read just below, so ensureScreenSize runs before
                // it.
                AppUtils.ensureScreenSize(this);
                // The panel width is the screen width minus a 48-unit margin, clamped between 320
                // and 560 units. For example, if widthPx returned its argument unchanged, a 1280
                // screen gives aw 1232 and a width of 560, and a 300 screen gives aw 252 and a
                // width of 320.
                int aw = AppUtils.screenWidth
                        - AppUtils.widthPx(this, 48);
                pplp.width = Math.min(AppUtils.widthPx(this, 560),
                        Math.max(aw, AppUtils.widthPx(this, 320)));
                pplp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                panel.setLayoutParams(pplp);
            }
        }

        TextView version = (TextView) findViewById(R.id.about_version);
        TextView email = (TextView) findViewById(R.id.about_email);
        TextView web = (TextView) findViewById(R.id.about_web);
        TextView telegram = (TextView) findViewById(R.id.about_telegram);
        final ImageView qr = (ImageView) findViewById(R.id.about_qr);
        final Button back = (Button) findViewById(R.id.about_back);

        applyTexts();

        // The version number is fixed in the code and inserted into the localized format.
        String verFmt = AppUtils.localizeFormat("about.versionFmt", "Version %s", "版本 %s",
                "3.0.8");
        version.setText(verFmt);

        // A line hides itself when its value is empty. The email line links to mailto: only when
        // the address is non-empty, while the website and Telegram lines use the value itself as
        // the link target.
        bindLine(email, AppUtils.localize("about.emailFmt", "Email: %s", "邮箱：%s"),
                "support@mail.example",
                TextUtils.isEmpty("support@mail.example") ? null
                        : "mailto:support@mail.example");
        bindLine(web, AppUtils.localize("about.webFmt", "Website: %s", "网站：%s"),
                "https://site.example",
                "https://site.example");
        bindLine(telegram, AppUtils.localize("about.telegramFmt", "Telegram: %s", "Telegram：%s"),
                "https://t.me/sample_channel",
                "https://t.me/sample_channel");

        if (qr != null) {
            // A blank URL clears and hides the image. With the constant shown here, the else
            // branch runs.
            final String qrUrl = "https://t.me/sample_channel";
            if (TextUtils.isEmpty(qrUrl)) {
                qr.setImageBitmap(null);
                qr.setVisibility(View.GONE);
            } else {
                // The view is a square of 128 units and never smaller than 96 pixels. The image is
                // requested at twice that size, with a floor of 256: a cell of 192 gives 384, and
                // a cell of 96 gives 256.
                int cell = AppUtils.widthPx(this, 128);
                if (cell < 96) {
                    cell = 96;
                }
                final ViewGroup.LayoutParams qlp = qr.getLayoutParams();
                if (qlp != null) {
                    qlp.width = cell;
                    qlp.height = cell;
                    qr.setLayoutParams(qlp);
                }
                final int dim = Math.max(256, cell * 2);
                // A named background thread loads the image and is handed the target ImageView.
                new Thread(new ImageLoadTask(this, dim, qr), "ms-tg-qr").start();
            }
        }

        back.setOnClickListener(new ActionClickListener(0, this));
        back.requestFocus();
    }

    /**
     * Shows tv with fmt filled in from value, or hides it when value is empty. A non-empty openUrl
     * also makes the line focusable and clickable through a DialogActionListener. fmt may hold at
     * most one placeholder, because String.format receives a single argument.
     */
    public final void bindLine(TextView tv, String fmt, String value, String openUrl) {
        if (TextUtils.isEmpty(value)) {
            tv.setVisibility(View.GONE);
            return;
        }
        tv.setVisibility(View.VISIBLE);
        tv.setText(String.format(fmt, value));
        if (openUrl != null && openUrl.length() > 0) {
            tv.setFocusable(true);
            tv.setOnClickListener(new DialogActionListener(this, openUrl));
        }
    }

    /**
     * Each view is looked up by id and set only if it exists, so a missing view is skipped instead
     * of throwing. The method runs from both setupViews and onResume.
     */
    public final void applyTexts() {
        TextView title = (TextView) findViewById(R.id.about_title_text);
        TextView body = (TextView) findViewById(R.id.about_body_text);
        Button back = (Button) findViewById(R.id.about_back);
        if (title != null) {
            title.setText(AppUtils.localize("about.title", "Contact & licensing", "联系与授权"));
        }
        if (body != null) {
            body.setText(AppUtils.localize(
                    "about.body",
                    "MS Player is a client for self-hosted msServer platforms.\n\n"
                            + "Hotels and regional operators deploy their own infrastructure. "
                            + "We provide the software platform, licensing, and deployment support.",
                    "MS 播放器是自建 msServer 平台的客户端。\n\n"
                            + "酒店与区域运营商自行部署基础设施。我们提供软件平台、授权与部署支持。"));
        }
        if (back != null) {
            back.setText(AppUtils.localize("about.back", "Back", "返回"));
        }
    }
}
