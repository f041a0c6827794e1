/*
 * Collects the server address: it shows a landscape form prefilled with any saved address, and
 * submitServer validates the typed text, saves it and restarts at SplashActivity. submitServer is
 * static and reads the activity's urlField and errorView, so setupViews must have assigned both
 * before it is called. The localized texts are set in applyTexts, which runs again on every
 * resume.
 */
package com.galnotor.live.ui;

import app.util2.AppUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hd.zhibo.R;

import app.listeners.SetupClickListener;
import app.listeners.EditorActionListener;


public final class SetupActivity extends Activity {

    /**
     * Assigned in setupViews and read by submitServer and applyTexts. It is null until setupViews
     * has reached that point.
     */
    public EditText urlField;
    public TextView errorView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setupViews();
        } catch (Throwable t) {
            AppUtils.reportCrash(this, "SetupActivity.onCreate", t);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        applyTexts();
    }

    public final void setupViews() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_setup);

        final View panel = findViewById(R.id.setup_panel);
        if (panel != null) {
            AppUtils.resetScales();
            final ViewGroup.LayoutParams plp = panel.getLayoutParams();
            if (plp != null) {
                // The panel is width-clamped only on a TV or when not in portrait; a non-TV device
                // in portrait keeps the width from its layout. The clamp is the screen width minus
                // 48 units, kept between 360 and 560 units.
                boolean tv = AppUtils.isTv(this);
                final Configuration cfg = getResources().getConfiguration();
                // A null configuration counts as not portrait.
                boolean portrait = cfg != null
                        && cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
                if (tv || !portrait) {
                    AppUtils.ensureScreenSize(this);
                    int aw = AppUtils.screenWidth
                            - AppUtils.widthPx(this, 48);
                    plp.width = Math.min(AppUtils.widthPx(this, 560),
                            Math.max(aw, AppUtils.widthPx(this, 360)));
                    plp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    panel.setLayoutParams(plp);
                }
            }
        }

        urlField = (EditText) findViewById(R.id.setup_url);
        errorView = (TextView) findViewById(R.id.setup_error);
        final Button connect = (Button) findViewById(R.id.setup_connect);
        final Button about = (Button) findViewById(R.id.setup_about);

        // The field is prefilled with a saved address. With none saved, the field stays empty and
        // shows its hint.
        String saved = AppUtils.getServerAddress(this);
        if (!TextUtils.isEmpty(saved)) {
            urlField.setText(saved);
        }

        connect.setOnClickListener(new SetupClickListener(this, 0));
        about.setOnClickListener(new SetupClickListener(this, 1));
        urlField.setOnEditorActionListener(new EditorActionListener(0, this));

        connect.requestFocus();
        applyTexts();
    }

    public static void submitServer(SetupActivity activity) {
        // The soft keyboard is dismissed first, whether or not the input passes validation.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && activity.urlField != null) {
            imm.hideSoftInputFromWindow(activity.urlField.getWindowToken(), 0);
        }
        // Surrounding whitespace is dropped, so input made only of spaces counts as empty and
        // shows the empty-address error.
        String raw = activity.urlField.getText().toString().trim();
        if (raw.isEmpty()) {
            String emsg = AppUtils.localize("setup.errorEmpty",
                    "Enter your server address.",
                    "请输入服务器地址。");
            activity.errorView.setText(emsg);
            activity.errorView.setVisibility(View.VISIBLE);
            return;
        }
        String normalized = AppUtils.normalizeUrl(raw);
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            String emsg = AppUtils.localize("setup.errorInvalid",
                    "Invalid domain. Example: api.example.com",
                    "域名无效。示例：api.example.com");
            activity.errorView.setText(emsg);
            activity.errorView.setVisibility(View.VISIBLE);
            return;
        }
        // The trimmed raw text is saved, not the normalized URL. The log line reads the stored
        // address back and logs it beside a fresh normalization.
        AppUtils.saveServer(activity, raw);
        AppUtils.logInfo("setup saved host=" + AppUtils.getServerAddress(activity)
                + " url=" + AppUtils.normalizeUrl(raw));
        activity.errorView.setVisibility(View.GONE);

        Intent i = new Intent(activity, SplashActivity.class);
        // CLEAR_TOP removes any activities above an existing SplashActivity in the task, and
        // finish() closes this form so Back does not return to it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Each view is set only when present, so this method can run from onResume even after
     * setupViews failed. The hint goes through urlField, which stays null in that case.
     */
    public final void applyTexts() {
        TextView title = (TextView) findViewById(R.id.setup_title);
        TextView steps = (TextView) findViewById(R.id.setup_steps);
        TextView urlLabel = (TextView) findViewById(R.id.setup_url_label);
        TextView footer = (TextView) findViewById(R.id.setup_footer);
        if (title != null) {
            title.setText(AppUtils.localize(
                    "setup.title", "Connect to your server", "连接您的服务器"));
        }
        if (steps != null) {
            steps.setText(AppUtils.localize(
                    "setup.steps",
                    "1. Deploy msServer on your network\n"
                            + "2. Enter the server address below\n"
                            + "3. Channel list loads automatically\n\n"
                            + "No content is bundled in this app.",
                    "1. 在您的网络中部署 msServer\n"
                            + "2. 在下方输入服务器地址\n"
                            + "3. 频道列表将自动加载\n\n"
                            + "本应用不内置任何内容。"));
        }
        if (urlLabel != null) {
            urlLabel.setText(AppUtils.localize(
                    "setup.urlLabel", "Server domain", "服务器域名"));
        }
        if (urlField != null) {
            urlField.setHint(AppUtils.localize(
                    "setup.urlHint",
                    "api.example.com · 192.168.1.100 · decimal IP e.g. 3232235876",
                    "api.example.com · 192.168.1.100 · 十进制 IP 如 3232235876"));
        }
        if (footer != null) {
            footer.setText(AppUtils.localize(
                    "setup.footer",
                    "For platform licensing and regional partnership, see Contact.",
                    "平台授权与区域合作事宜，请查看「联系 / 授权」。"));
        }
        Button connect = (Button) findViewById(R.id.setup_connect);
        Button about = (Button) findViewById(R.id.setup_about);
        if (connect != null) {
            connect.setText(AppUtils.localize("setup.connect", "Connect", "连接"));
        }
        if (about != null) {
            about.setText(AppUtils.localize("setup.about", "Contact / License", "联系 / 授权"));
        }
    }

}
