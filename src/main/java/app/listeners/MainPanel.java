/*
 * Builds and drives a three-page settings panel (account sign-in, playback options and
 * phone-assistant LAN pairing) on top of a layout already inflated into rootView, hosted either in
 * a Dialog or directly in an Activity. The constructor binds views, installs click and focus
 * listeners, selects the starting page and then calls applyLayout. applyLayout sizes the panel
 * from the screen and stores widthScale and heightScale for scaledWidth and scaledHeight. Settings
 * rows read and write preferences through AppUtils and, when the host is PlayerActivity, work with
 * its player and live engine. Remote keys arrive through handleKey, which routes D-pad focus
 * between tabs and rows and closes through the DialogHandle. QR login polling and LAN QR loading
 * run on background threads that share the volatile qrPolling and qrStopped flags with the UI.
 */
package app.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hd.zhibo.R;
import com.galnotor.live.App;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.player.ChannelPlayerView;
import com.galnotor.live.player.LivePlayEngine;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.player.PlayerTrack;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.user.LanInputService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.config.AppConfig;
import app.util2.AppUtils;
import app.util2.ToastUtil;

/**
 * 主面板控制台：
 * - 导航三页（账户登录 / 播放设置 / 手机助手）
 * - 账户页内嵌 QR 登录（游客未登录面板内）
 * - 遥控按键在 handleKey 统一处理，菜单 / 返回关闭面板
 */
public final class MainPanel {

    /**
     * Activity that owns the panel. It is the Context for every resource, preference and size
     * lookup, and instanceof PlayerActivity decides whether the source, audio and subtitle rows
     * apply.
     */
    public final Activity hostActivity;
    public final View rootView;
    /**
     * Handle whose close() is called for BACK and MENU in handleKey; no code here dismisses the
     * dialog field directly.
     */
    public final DialogHandle host;
    /**
     * May be null. When it is, isShowing falls back to the host activity's lifecycle state.
     */
    public final Dialog dialog;

    /**
     * The account and settings tabs and panels are dereferenced without checks, so the layout must
     * provide them. The custom tab and panel are null-checked at every use, so a layout without
     * the phone-assistant page is handled.
     */
    public final TextView accountTab;
    public final TextView settingsTab;
    public final TextView customTab;
    public final View accountPanel;
    public final View settingsPanel;
    public final View customPanel;
    /**
     * Row controls are assigned by the bind methods, so each refreshLabels run looks them up again
     * and attaches new listeners.
     */
    public TextView sourcePrev;
    public TextView sourceLabel;
    public TextView sourceNext;
    public TextView langZhView;
    public TextView langEnView;
    public TextView showBuiltinView;
    public TextView hideBuiltinView;
    public TextView zapToggle;
    public TextView zapStatus;
    public TextView bootToggle;
    public TextView deintToggle;
    public TextView bootStatus;
    public TextView serverButton;
    public TextView aspect169;
    public TextView aspect43;
    public TextView aspectOriginal;
    public TextView accountStatus;
    public TextView qrStatus;
    public TextView audioTrackButton;
    public TextView subtitleButton;
    public EditText emailInput;
    public EditText passwordInput;
    public ImageView qrImage;
    public TextView qrLabel;
    public TextView lanQrLabel;
    public TextView lanQrSubtitle;
    public ImageView lanQrImage;
    public TextView desktopRemoteLabel;
    public View guestPanel;
    public View memberPanel;
    public TextView memberEmail;
    public TextView memberDevice;
    public TextView memberLevel;
    public TextView memberVip;
    public TextView memberSvip;
    public TextView logoutButton;

    /**
     * Index of the visible page: 0 account, 1 playback settings, 2 phone assistant. handleKey and
     * refresh branch on it, and only selectTab changes it.
     */
    public int currentTab = 1;
    /**
     * Ratio of the panel's final pixel size to its 900x580 design size, set by applyLayout.
     * scaledWidth and scaledHeight multiply design values by these, and they stay at 1 until
     * applyLayout runs.
     */
    public float widthScale = 1f;
    public float heightScale = 1f;
    /**
     * Volatile because the QR poll thread started in updateAccountTab reads them off the UI
     * thread. qrPolling stops a second poll thread from starting; qrStopped is set once signed in,
     * and also on non-TV devices.
     */
    public volatile boolean qrPolling;
    public volatile boolean qrStopped;
    /** Cleared by a hosting screen that goes away. */
    public volatile boolean active = true;
    public volatile boolean destroyed;
    /**
     * Last task posted by scrollToRow, kept so the next call can remove its pending runs before
     * posting a new one.
     */
    public UiTask scrollTask;

    /**
     * Binds in a fixed order: tab views, then settings, account and LAN views, then focus
     * listeners, page selection and finally applyLayout. applyLayout comes last because it styles
     * fields the bind methods fill. Because selectTab runs before it, account or LAN QR work for
     * the starting page may already have begun.
     */
    public MainPanel(Activity activity, View rootView, String initialTab, DialogHandle handle, Dialog dialog) {
        this.hostActivity = activity;
        this.rootView = rootView;
        this.host = handle;
        this.dialog = dialog;
        this.accountTab = (TextView) rootView.findViewById(R.id.tab_account);
        this.settingsTab = (TextView) rootView.findViewById(R.id.tab_settings);
        this.customTab = (TextView) rootView.findViewById(R.id.tab_custom);
        this.accountPanel = rootView.findViewById(R.id.panel_account);
        this.settingsPanel = rootView.findViewById(R.id.panel_settings);
        this.customPanel = rootView.findViewById(R.id.panel_custom);

        ImageView close = (ImageView) rootView.findViewById(R.id.modal_close);
        if (close != null) {
            // The close icon is hidden on devices without a touchscreen and on every TV, where
            // BACK or MENU close the panel through handleKey instead.
            boolean hide = !AppUtils.hasTouchScreen(activity) || AppUtils.isTv(activity);
            close.setVisibility(hide ? View.GONE : View.VISIBLE);
            close.setContentDescription(AppUtils.localize("settings.close", "Close", "关闭"));
            close.setOnClickListener(new SettingsClickListener(this, 10));
        }

        TextView footerLeft = (TextView) rootView.findViewById(R.id.modal_footer_left);
        if (footerLeft != null) {
            footerLeft.setText(
                    AppUtils.localize("settings.modalFooterLeft", "White border = focus; blue fill = current value", "White border = focus; blue fill = current value"));
        }
        TextView footerRight = (TextView) rootView.findViewById(R.id.modal_footer_right);
        if (footerRight != null) {
            footerRight.setText(AppUtils.localize("settings.modalFooterRight", "OK to change, BACK to close", "OK to change, BACK to close"));
        }
        // The account tab title depends on sign-in state, so it comes from updateAccountTabTitle
        // rather than a fixed string.
        updateAccountTabTitle();

        TextView version = (TextView) rootView.findViewById(R.id.modal_version);
        if (version != null) {
            version.setText("v3.0.8");
        }
        this.settingsTab.setText(AppUtils.localize("settings.tabPlay", "Playback", "播放设置"));
        if (this.customTab != null) {
            this.customTab.setText(AppUtils.localize("settings.tabCustom", "Phone assistant", "手机助手"));
        }
        // Tabs pass codes 1 to 3 to their focus listener, while every row control in the loop
        // below uses code 0.
        this.accountTab.setOnFocusChangeListener(new DrawableFocusListener(1));
        this.settingsTab.setOnFocusChangeListener(new DrawableFocusListener(2));
        if (this.customTab != null) {
            this.customTab.setOnFocusChangeListener(new DrawableFocusListener(3));
        }
        this.accountTab.setOnClickListener(new SettingsClickListener(this, 20));
        this.settingsTab.setOnClickListener(new SettingsClickListener(this, 21));
        if (this.customTab != null) {
            this.customTab.setOnClickListener(new SettingsClickListener(this, 22));
        }
        // Explicit left and right IDs chain the three tabs. NO_ID at the outer ends leaves those
        // directions to the default focus search. handleKey intercepts left and right on tabs
        // anyway, so these matter only when keys reach the views directly.
        if (this.accountTab != null) {
            this.accountTab.setNextFocusLeftId(View.NO_ID);
            this.accountTab.setNextFocusRightId(R.id.tab_settings);
        }
        if (this.settingsTab != null) {
            this.settingsTab.setNextFocusLeftId(R.id.tab_account);
            this.settingsTab.setNextFocusRightId(R.id.tab_custom);
        }
        if (this.customTab != null) {
            this.customTab.setNextFocusLeftId(R.id.tab_settings);
            this.customTab.setNextFocusRightId(View.NO_ID);
        }
        // The bind methods must run before mainFocusTargets is built, because they assign the row
        // fields it reads.
        bindSettingsViews();
        bindAccountViews();
        bindLanViews();
        // Focus highlights are removed across the whole panel tree first. On API 26 and above the
        // targets below are also handled one by one, and every target gets
        // DrawableFocusListener(0) at any API level.
        disableFocusHighlightTree(rootView.findViewById(R.id.modal_panel));
        View[] mainFocusTargets = new View[] { this.sourcePrev, this.sourceLabel, this.sourceNext, this.langZhView, this.langEnView, this.showBuiltinView, this.hideBuiltinView, this.zapToggle, this.bootToggle, this.deintToggle, this.serverButton, this.aspect169, this.aspect43, this.aspectOriginal, this.audioTrackButton, this.subtitleButton, rootView.findViewById(R.id.acct_login), this.logoutButton };
        // count matches the eighteen entries of mainFocusTargets. Null entries, such as views the
        // layout lacks, are skipped.
        int count = 18;
        for (int i = 0; i < count; i++) {
            View target = mainFocusTargets[i];
            if (target != null) {
                if (Build.VERSION.SDK_INT >= 26) {
                    AndroidCompat.disableFocusHighlight(target);
                }
                target.setOnFocusChangeListener(new DrawableFocusListener(0));
            }
        }
        // Any initialTab other than "account" or "custom", including null, opens the playback
        // page. Calling equals on the literal tolerates a null argument.
        if ("account".equals(initialTab)) {
            selectTab(0);
            this.accountTab.requestFocus();
        } else if ("custom".equals(initialTab)) {
            selectTab(2);
            View tabTarget = this.customTab;
            if (tabTarget != null) {
                tabTarget.requestFocus();
            }
        } else {
            selectTab(1);
            this.settingsTab.requestFocus();
        }
        applyLayout();
    }
    /**
     * Settings rows in display order, the same order visibleSettingsRows uses. applyLayout walks
     * it to pad rows and to find the first visible row, which gets no top margin.
     */
    public static final int[] settingsRowIds = new int[] {
            R.id.row_source, R.id.row_audio_track, R.id.row_subtitle, R.id.row_aspect,
            R.id.row_zap, R.id.row_boot, R.id.row_deint, R.id.row_lang, R.id.row_hide_pack, R.id.row_server
    };

    /**
     * Chooses a bitmap side from the QR image's current size and hands rendering to a named
     * background thread. The side is the smaller dimension minus 16, but never below 128. A
     * 300x200 view gives 184, a 100x100 view gives 128, and a view not yet laid out (0x0) also
     * gives 128.
     */
    public static void renderQr(final MainPanel panel, String text) {
        if (panel.qrImage != null) {
            int width = panel.qrImage.getWidth();
            int height = panel.qrImage.getHeight();
            int side = Math.min(width, height) - 16;
            if (side < 128) {
                side = Math.max(128, Math.min(width, height));
            }
            new Thread(new UiTask2(panel, text, side), "ms-qr-render").start();
        }
    }

    /**
     * Saves the new aspect value and updates the three aspect buttons. When the host is
     * PlayerActivity with a non-null player, it also calls applySettings on that player. The
     * confirmation toast is shown in every case.
     */
    public static void applyAspect(MainPanel panel, String aspect) {
        Activity activity = panel.hostActivity;
        AppUtils.setAspectRatio(activity, aspect);
        panel.updateAspectSelection();

        if (activity instanceof PlayerActivity) {
            MsPlayer player = ((PlayerActivity) activity).player;
            if (player != null) {
                player.applySettings();
            }
        }

        panel.showToast(AppUtils.localize("settings.aspectSaved", "Aspect ratio updated", "Aspect ratio updated"));
    }

    /**
     * Walks the view tree depth-first. Only the highlight call is gated on API 26; the recursion
     * is not, so on older devices every node is visited without being changed. A null root returns
     * at once.
     */
    public static void disableFocusHighlightTree(View viewOrGroup) {
        if (viewOrGroup == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            AndroidCompat.disableFocusHighlight(viewOrGroup);
        }
        if (viewOrGroup instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) viewOrGroup;
            for (int i = 0; i < group.getChildCount(); i++) {
                disableFocusHighlightTree(group.getChildAt(i));
            }
        }
    }

    /**
     * Takes seconds since the epoch and multiplies by 1000 for Date. Zero, negative and past
     * values all give the localized "Not subscribed" text. Otherwise the date is formatted in the
     * device locale with a medium date and short time. For example, 1000 lies in the past and
     * yields "Not subscribed".
     */
    public static String formatExpiry(long epochSeconds) {
        if (epochSeconds <= 0 || epochSeconds * 1000L < System.currentTimeMillis()) {
            return AppUtils.localize("account.notSubscribed", "Not subscribed", "Not subscribed");
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                .format(new Date(epochSeconds * 1000L));
    }

    /**
     * First clamps the preferred index into range: -1 becomes 0, and 5 on a three-item row becomes
     * 2. It returns that item if it is focusable and shown, otherwise the first focusable shown
     * entry, or null if there is none. handleKey uses it to keep the column when moving between
     * rows of different widths.
     */
    public static View pickFocusable(View[] items, int preferredIndex) {
        if (items == null || items.length == 0) {
            return null;
        }
        int start = preferredIndex < 0 ? 0 : preferredIndex;
        if (start >= items.length) {
            start = items.length - 1;
        }
        View target = items[start];
        if (target != null && target.isFocusable() && target.isShown()) {
            return target;
        }
        for (View v : items) {
            if (v != null && v.isFocusable() && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    /**
     * Null entries are skipped, so callers can pass optional buttons. Each view's drawable state
     * is refreshed after its setSelected change.
     */
    public static void refreshDrawables(TextView... views) {
        int i = 0;
        for (int len = views.length; i < len; i++) {
            View target = views[i];
            if (target != null) {
                target.refreshDrawableState();
            }
        }
    }

    /**
     * A row counts as visible only when it exists and is VISIBLE itself. INVISIBLE and GONE both
     * count as hidden, and parent visibility is not checked.
     */
    public final boolean isRowVisible(int rowId) {
        View row = this.rootView.findViewById(rowId);
        return row != null && row.getVisibility() == View.VISIBLE;
    }

    /**
     * Uses AppUtils scaling rather than the panel scale; h2 is a design height.
     */
    public final void applyInputRowLayout(int rowId, int h2) {
        // The account rows pass h2 as 56 on a TV and 48 elsewhere. Padding uses fixed design
        // values of 14 horizontally and 12 vertically through the same AppUtils conversions.
        View row = this.rootView.findViewById(rowId);
        if (row == null) {
            return;
        }
        Activity activity = this.hostActivity;
        row.setMinimumHeight(AppUtils.heightPx(activity, h2));
        int sideV = AppUtils.widthPx(activity, 14);
        int topV = AppUtils.heightPx(activity, 12);
        row.setPadding(sideV, topV, sideV, topV);
    }

    /**
     * Scales design sizes with the panel's own widthScale and heightScale, while text size goes
     * through AppUtils unscaled by them. A minWidth of 0 leaves the view's minimum width
     * unchanged. With both scales at 0.8, minHeight 40 becomes 32 and padding 14/8 becomes 11/6.
     */
    public final void styleButton(TextView view, int sp, int minWidth, int minHeight) {
        if (view == null) {
            return;
        }
        AppUtils.setTextSizeDp(view, sp);
        if (minWidth > 0) {
            view.setMinWidth(scaledWidth(minWidth));
        }
        view.setMinHeight(scaledHeight(minHeight));
        view.setSingleLine(true);
        view.setMaxLines(1);
        view.setPadding(scaledWidth(14), scaledHeight(8), scaledWidth(14), scaledHeight(8));
    }

    /**
     * Missing IDs are ignored, so a layout lacking one label still has the rest styled.
     */
    public final void setTextSizeById(int id, int sp) {
        TextView v = (TextView) this.rootView.findViewById(id);
        if (v != null) {
            AppUtils.setTextSizeDp(v, sp);
        }
    }

    /**
     * Called by updateAccountView. Signed-in users get the email, password and login views removed
     * from focus, so the D-pad cannot land on the hidden guest form; guests get them back. The
     * login button changes only its plain focusability, not touch-mode focus.
     */
    public final void setLoginInputsFocusable(boolean focusable) {
        if (this.emailInput != null) {
            this.emailInput.setFocusable(focusable);
            this.emailInput.setFocusableInTouchMode(focusable);
        }
        if (this.passwordInput != null) {
            this.passwordInput.setFocusable(focusable);
            this.passwordInput.setFocusableInTouchMode(focusable);
        }
        View loginButton = this.rootView.findViewById(R.id.acct_login);
        if (loginButton != null) {
            loginButton.setFocusable(focusable);
        }
    }

    /**
     * Builds the D-pad grid for the playback page: one array per visible row, in settingsRowIds
     * order, with side-by-side controls as columns. Entries can be null when a view is missing,
     * which pickFocusable tolerates. Hidden rows are left out, so row indices shift whenever
     * visibility changes.
     */
    public final View[][] visibleSettingsRows() {
        ArrayList<View[]> rows = new ArrayList<>();
        if (isRowVisible(R.id.row_source)) {
            rows.add(new View[] { this.sourcePrev, this.sourceLabel, this.sourceNext });
        }
        if (isRowVisible(R.id.row_audio_track)) {
            rows.add(new View[] { this.audioTrackButton });
        }
        if (isRowVisible(R.id.row_subtitle)) {
            rows.add(new View[] { this.subtitleButton });
        }
        if (isRowVisible(R.id.row_aspect)) {
            rows.add(new View[] { this.aspect169, this.aspect43, this.aspectOriginal });
        }
        if (isRowVisible(R.id.row_zap)) {
            rows.add(new View[] { this.zapToggle });
        }
        if (isRowVisible(R.id.row_boot)) {
            rows.add(new View[] { this.bootToggle });
        }
        if (isRowVisible(R.id.row_deint)) {
            rows.add(new View[] { this.deintToggle });
        }
        if (isRowVisible(R.id.row_lang)) {
            rows.add(new View[] { this.langZhView, this.langEnView });
        }
        if (isRowVisible(R.id.row_hide_pack)) {
            rows.add(new View[] { this.showBuiltinView, this.hideBuiltinView });
        }
        if (isRowVisible(R.id.row_server)) {
            rows.add(new View[] { this.serverButton });
        }
        return rows.toArray(new View[rows.size()][]);
    }

    /**
     * Sets page visibility, tab selected state and text colour together, so the tab bar and panels
     * agree. A value other than 0, 1 or 2 hides every panel. Entering page 0 refreshes account or
     * QR state, and entering page 2 starts a new LAN QR thread each time.
     */
    public final void selectTab(int tab) {
        this.currentTab = tab;
        this.accountPanel.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        this.settingsPanel.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        if (this.customPanel != null) {
            this.customPanel.setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        }
        this.accountTab.setSelected(tab == 0);
        this.settingsTab.setSelected(tab == 1);
        if (this.customTab != null) {
            this.customTab.setSelected(tab == 2);
        }
        int accountColor = tab == 0 ? R.color.text : R.color.text_muted;
        int settingsColor = tab == 1 ? R.color.text : R.color.text_muted;
        Activity activity = this.hostActivity;
        this.accountTab.setTextColor(AppUtils.getColor(activity, accountColor));
        this.settingsTab.setTextColor(AppUtils.getColor(activity, settingsColor));
        if (this.customTab != null) {
            this.customTab.setTextColor(AppUtils.getColor(activity, tab == 2 ? R.color.text : R.color.text_muted));
            this.customTab.refreshDrawableState();
        }
        this.accountTab.refreshDrawableState();
        this.settingsTab.refreshDrawableState();
        if (tab == 0) {
            updateAccountTab();
        }
        if (tab == 2) {
            loadLanQr();
        }
    }

    /**
     * Sizes the square QR frame: desired, capped by the space left in the guest panel's parent,
     * then clamped to minSize..maxSize. At density 2 on a phone, desired is 360, min 280 and max
     * 440. A parent 600 px tall with 48 px padding and a 96 px outer allowance caps at 456, so the
     * result is 360. At 400 px the cap is 256, and minSize 280 wins.
     */
    public final void layoutAccountQr() {
        View root = this.rootView;
        View qrFrame = root.findViewById(R.id.acct_qr_frame);
        if (qrFrame == null) {
            return;
        }
        Context context = this.hostActivity;
        // Non-TV devices size from display density in dp. TV mode uses the AppUtils
        // design-width scale.
        boolean compact = !AppUtils.isTv(context);
        float density = context.getResources().getDisplayMetrics().density;

        int desired = compact ? Math.round(180.0f * density) : AppUtils.widthPx(context, 248);
        int minSize = compact ? Math.round(140.0f * density) : AppUtils.widthPx(context, 180);
        int maxSize = compact ? Math.round(220.0f * density) : AppUtils.widthPx(context, 280);

        // Measures from the guest panel's parent when it has one, so the guest panel's own padding
        // can be subtracted as inner.
        View rightSide = this.guestPanel;
        if (rightSide != null && rightSide.getParent() instanceof View) {
            rightSide = (View) this.guestPanel.getParent();
        }

        int maxByWindow = 0;
        // A zero height means layout has not happened yet. maxByWindow then stays 0 and only the
        // min/max clamp applies.
        if (rightSide != null && rightSide.getHeight() > 0) {
            int outer = compact ? Math.round(48.0f * density) : AppUtils.heightPx(context, 56);
            int inner = this.guestPanel != null ? this.guestPanel.getPaddingTop() + this.guestPanel.getPaddingBottom() : 0;
            maxByWindow = rightSide.getHeight() - inner - outer;
            if (compact) {
                Configuration config = context.getResources().getConfiguration();
                // In portrait on non-TV devices the cap is further limited to 55% of screen width,
                // for example 594 px on a 1080 px screen, before the minSize floor is applied.
                if (config != null && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    AppUtils.ensureScreenSize(context);
                    maxByWindow = Math.min(maxByWindow, Math.round(AppUtils.screenWidth * 0.55f));
                }
            }
        }

        int cap = desired;
        if (maxByWindow > 0) {
            cap = Math.min(cap, maxByWindow);
        }
        int qrSize = Math.max(minSize, Math.min(maxSize, cap));
        ViewGroup.LayoutParams layout = qrFrame.getLayoutParams();
        layout.width = qrSize;
        layout.height = qrSize;
        qrFrame.setLayoutParams(layout);

        // The divider beside the QR gets the same height so both columns line up; a GONE divider
        // is left alone.
        View divider = root.findViewById(R.id.acct_guest_divider);
        if (divider != null && divider.getVisibility() != View.GONE) {
            ViewGroup.LayoutParams dividerLayout = divider.getLayoutParams();
            dividerLayout.height = qrSize;
            divider.setLayoutParams(dividerLayout);
        }
        // Only guests get the follow-up task. Posting it defers it to a later pass of the UI
        // thread, after the new frame size has been requested.
        if (this.qrImage != null && !AppUtils.isLoggedIn()) {
            this.qrImage.post(new QrLoginTask(this, 5));
        }
    }

    /**
     * Uses the same sizing rule as layoutAccountQr, but measures the LAN guest panel itself, with
     * a smaller outer allowance and no portrait cap. It also sets the steps list height to the QR
     * size plus 72 dp, or 80 design units on TV. At density 1.5, desired is 270, min 210 and max
     * 330. A 400 px panel with 40 px padding caps at 300, so the QR is 270 and the steps list is
     * 378.
     */
    public final void layoutLanQr() {
        View root = this.rootView;
        View qrFrame = root.findViewById(R.id.lan_qr_frame);
        if (qrFrame == null) {
            return;
        }
        Context context = this.hostActivity;
        boolean compact = !AppUtils.isTv(context);
        float density = context.getResources().getDisplayMetrics().density;
        int desired = compact ? Math.round(180.0f * density) : AppUtils.widthPx(context, 248);
        int minSize = compact ? Math.round(140.0f * density) : AppUtils.widthPx(context, 180);
        int maxSize = compact ? Math.round(220.0f * density) : AppUtils.widthPx(context, 280);

        View guest = root.findViewById(R.id.lan_guest_panel);
        int maxByWindow = 0;
        if (guest != null && guest.getHeight() > 0) {
            int outer = compact ? Math.round(40.0f * density) : AppUtils.heightPx(context, 48);
            maxByWindow = guest.getHeight() - guest.getPaddingTop() - guest.getPaddingBottom() - outer;
        }

        int cap = desired;
        if (maxByWindow > 0) {
            cap = Math.min(cap, maxByWindow);
        }
        int qrSize = Math.max(minSize, Math.min(maxSize, cap));
        ViewGroup.LayoutParams layout = qrFrame.getLayoutParams();
        layout.width = qrSize;
        layout.height = qrSize;
        qrFrame.setLayoutParams(layout);

        View divider = root.findViewById(R.id.lan_guest_divider);
        if (divider != null && divider.getVisibility() != View.GONE) {
            ViewGroup.LayoutParams dividerLayout = divider.getLayoutParams();
            dividerLayout.height = qrSize;
            divider.setLayoutParams(dividerLayout);
        }

        View steps = root.findViewById(R.id.lan_steps_scroll);
        if (steps != null) {
            ViewGroup.LayoutParams stepsLayout = steps.getLayoutParams();
            stepsLayout.height = qrSize + (compact ? Math.round(72.0f * density) : AppUtils.heightPx(context, 80));
            steps.setLayoutParams(stepsLayout);
        }
    }

    public final void showToast(String msg) {
        ToastUtil.showToast(this.hostActivity, msg);
    }

    /**
     * Switches between the guest and member panels based on AppUtils.isLoggedIn, and points the
     * account tab's down focus at logout or the email field to match. Signed in, it sets
     * qrStopped, fills the member fields from getUserInfo and removes the login inputs from focus.
     * As a guest, it restores those inputs and refreshes the QR waiting text.
     */
    public final void updateAccountView() {
        JSONObject user;
        boolean loggedIn = AppUtils.isLoggedIn();
        if (this.guestPanel != null) {
            this.guestPanel.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        }
        if (this.memberPanel != null) {
            this.memberPanel.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        }
        updateAccountTabTitle();
        if (this.accountTab != null) {
            this.accountTab.setNextFocusDownId(loggedIn ? R.id.acct_logout : R.id.acct_email);
        }
        if (loggedIn) {
            this.qrStopped = true;
            // The defaults keep the view readable when getUserInfo returns null: email shows "—",
            // level is "normal" and both expiries are 0, which formatExpiry shows as not
            // subscribed. A missing device ID also shows "—".
            String safe = "";
            user = AppUtils.getUserInfo();
            if (user != null) {
                safe = user.optString("email", "");
            }
            if (this.memberEmail != null) {
                this.memberEmail.setText(safe.isEmpty() ? "—" : safe);
            }
            String deviceId = App.instance.deviceId;
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = "—";
            }
            if (this.memberDevice != null) {
                this.memberDevice.setText(deviceId);
            }

            String level = "normal";
            if (user != null) {
                level = user.optString("level", "normal");
            }
            if (this.memberLevel != null) {
                String labelKey;
                String labelDefault;
                // Plan matching ignores case, so "SVIP" and "svip" both map to the SVIP label. Any
                // other value, including an empty one, shows Standard.
                if ("svip".equalsIgnoreCase(level)) {
                    labelKey = "account.levelSvip";
                    labelDefault = "SVIP";
                } else if ("vip".equalsIgnoreCase(level)) {
                    labelKey = "account.levelVip";
                    labelDefault = "VIP";
                } else {
                    labelKey = "account.levelNormal";
                    labelDefault = "Standard";
                }
                this.memberLevel.setText(AppUtils.localize(labelKey, labelDefault, labelDefault));
            }

            long vipExpire = 0;
            if (user != null) {
                vipExpire = user.optLong("vip_expire", 0);
            }
            long svipExpire = 0;
            if (user != null) {
                svipExpire = user.optLong("svip_expire", 0);
            }
            if (this.memberVip != null) {
                this.memberVip.setText(formatExpiry(vipExpire));
            }
            if (this.memberSvip != null) {
                this.memberSvip.setText(formatExpiry(svipExpire));
            }

            if (this.logoutButton != null) {
                this.logoutButton.setVisibility(View.VISIBLE);
            }
            setLoginInputsFocusable(false);
            return;
        }

        setLoginInputsFocusable(true);
        updateQrStatus();
    }

    /**
     * Reads the "app_start" flag from the private "ms_cfg" preferences, which is off when unset.
     * It returns early only when both the hint and the toggle are missing; otherwise each is
     * updated on its own. The toggle's selected state mirrors the flag.
     */
    public final void updateBootState() {
        if (this.bootStatus == null && this.bootToggle == null) {
            return;
        }
        boolean enabled = this.hostActivity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getBoolean("app_start", false);
        if (this.bootStatus != null) {
            this.bootStatus.setText(AppUtils.localize("settings.bootHint",
                    "Open this app after boot or when the network comes up",
                    "开机或网络就绪后自动打开本应用（无网也可进播放，联网后台激活）"));
        }
        if (this.bootToggle != null) {
            this.bootToggle.setText(AppUtils.localize(enabled ? "settings.bootOn" : "settings.bootOff", enabled ? "Auto start" : "Off", enabled ? "自动启动" : "不启动"));
            this.bootToggle.setSelected(enabled);
        }
    }

    /**
     * Maps the stored mode to a label: 1 Hardware, 2 GL Auto, 3 GL Force, and any other value Off.
     * The toggle is marked selected for every nonzero mode.
     */
    public final void updateDeintState() {
        if (this.deintToggle == null) {
            return;
        }
        int mode = AppUtils.getDeintMode(this.hostActivity);
        TextView hint = (TextView) this.rootView.findViewById(R.id.deint_status);
        if (hint != null) {
            hint.setText(AppUtils.localize("settings.deintHint",
                    "Hardware = SoC pipeline deinterlace (like the box's own player, cheapest; some boxes may black-screen). GL Auto/Force = GPU shader removes combing. Off keeps the original picture.",
                    "硬件直通=交给盒子视频管线去隔行（最像系统播放器、最省，个别盒子可能黑屏）；GL自动/强制=用 GPU shader 去锯齿；关闭=保持原样"));
        }
        String label;
        if (mode == 1) {
            label = AppUtils.localize("settings.deintTunnel", "Hardware", "硬件直通");
        } else if (mode == 2) {
            label = AppUtils.localize("settings.deintAuto", "GL Auto", "GL自动");
        } else if (mode == 3) {
            label = AppUtils.localize("settings.deintForce", "GL Force", "GL强制");
        } else {
            label = AppUtils.localize("settings.deintOff", "Off", "关闭");
        }
        this.deintToggle.setText(label);
        this.deintToggle.setSelected(mode != 0);
    }

    /**
     * Returns early when zapStatus is missing, so the toggle text is also left as it was in that
     * case. Both texts follow AppUtils.isZapInverted: inverted shows ON with down = previous.
     */
    public final void updateZapState() {
        if (this.zapStatus == null) {
            return;
        }
        boolean inverted = AppUtils.isZapInverted(this.hostActivity);
        this.zapStatus.setText(AppUtils.localize(inverted ? "settings.zapInverted" : "settings.zapNormal",
                inverted ? "Current: down = previous, up = next" : "Current: down = next, up = previous",
                inverted ? "Current: down = previous, up = next" : "Current: down = next, up = previous"));
        if (this.zapToggle != null) {
            this.zapToggle.setText(AppUtils.localize(inverted ? "settings.toggleOn" : "settings.toggleOff", inverted ? "ON" : "OFF", inverted ? "ON" : "OFF"));
        }
    }

    /**
     * Re-applies every localized text by running the constructor's bind steps again, then updates
     * the language selection and layout. Rebinding installs fresh click listeners on each control.
     * The LAN steps list is rebuilt and the desktop remote label is reused, so no views are
     * duplicated.
     */
    public final void refreshLabels() {
        updateAccountTabTitle();

        View root = rootView;
        TextView version = (TextView) root.findViewById(R.id.modal_version);
        if (version != null) {
            version.setText("v3.0.8");
        }
        this.settingsTab.setText(AppUtils.localize("settings.tabPlay", "Playback", "播放设置"));
        if (this.customTab != null) {
            this.customTab.setText(AppUtils.localize("settings.tabCustom", "Phone assistant", "手机助手"));
        }
        TextView footerLeft = (TextView) root.findViewById(R.id.modal_footer_left);
        if (footerLeft != null) {
            footerLeft.setText(
                    AppUtils.localize("settings.modalFooterLeft", "White border = focus; blue fill = current value", "White border = focus; blue fill = current value"));
        }
        TextView footerRight = (TextView) root.findViewById(R.id.modal_footer_right);
        if (footerRight != null) {
            footerRight.setText(AppUtils.localize("settings.modalFooterRight", "OK to change, BACK to close", "OK to change, BACK to close"));
        }
        bindSettingsViews();
        bindAccountViews();
        bindLanViews();
        updateLanguageSelection();
        applyLayout();
    }

    /**
     * Works only in PlayerActivity with an engine, and updateResolutionBadges runs whenever an
     * engine exists. A null or empty result keeps the old label.
     */
    public final void cycleSource(int direction) {
        Activity activity = this.hostActivity;
        // Outside PlayerActivity nothing happens, yet handleKey still consumes the source keys
        // that lead here.
        if (!(activity instanceof PlayerActivity)) {
            return;
        }
        PlayerActivity playerActivity = (PlayerActivity) activity;
        LivePlayEngine engine = playerActivity.liveEngine;
        String label = "";
        if (engine != null) {
            label = engine.cycleSource(direction);
            playerActivity.updateResolutionBadges();
        }
        if (this.sourceLabel != null && label != null && label.length() > 0) {
            this.sourceLabel.setText(label);
        }
    }

    /**
     * Fits the 900x580 design panel inside the screen, less 48 by 40 design margins, then derives
     * widthScale and heightScale from the result. If the clamped width is 720 px, widthScale is
     * 0.8 and scaledWidth(14) rounds 11.2 to 11. Every later scaled size here and in styleButton
     * depends on these values, so they are set first.
     */
    public final void applyLayout() {
        if (AppUtils.stale) {
            AppUtils.stale = false;
            AppUtils.resetScales();
        }
        AppUtils.resetScales();

        View root = this.rootView;
        View panel = root.findViewById(R.id.modal_panel);
        Activity activity = hostActivity;
        int pw = AppUtils.widthPx(activity, 900);
        int ph = AppUtils.heightPx(activity, 580);
        AppUtils.ensureScreenSize(activity);
        int maxW = AppUtils.screenWidth - AppUtils.widthPx(activity, 48);
        AppUtils.ensureScreenSize(activity);
        int maxH = AppUtils.screenHeight - AppUtils.heightPx(activity, 40);
        // A non-positive maxW or maxH, such as when the screen size is unknown, skips clamping and
        // keeps the design size.
        if (maxW > 0 && pw > maxW) {
            pw = maxW;
        }
        if (maxH > 0 && ph > maxH) {
            ph = maxH;
        }
        this.widthScale = pw / 900f;
        this.heightScale = ph / 580f;
        if (panel != null) {
            ViewGroup.LayoutParams lp = panel.getLayoutParams();
            lp.width = pw;
            lp.height = ph;
            panel.setLayoutParams(lp);
        }

        // Header, footer and tab bar paddings go through AppUtils.setPaddingDp rather than the
        // panel scale.
        AppUtils.setPaddingDp(root.findViewById(R.id.modal_header), 20, 14, 16, 14);
        AppUtils.setPaddingDp(root.findViewById(R.id.modal_footer), 20, 10, 20, 10);
        View tabBar = root.findViewById(R.id.tab_bar);
        if (tabBar != null) {
            AppUtils.setPaddingDp(tabBar, 3, 3, 3, 3);
            ViewGroup.MarginLayoutParams tabLp = tabBar.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                    ? (ViewGroup.MarginLayoutParams) tabBar.getLayoutParams() : null;
            if (tabLp != null) {
                tabLp.leftMargin = AppUtils.widthPx(activity, 12);
                tabBar.setLayoutParams(tabLp);
            }
        }
        // Only an ImageView in the footer's first position is resized; any other first child is
        // left untouched.
        View footer = root.findViewById(R.id.modal_footer);
        if (footer instanceof ViewGroup && ((ViewGroup) footer).getChildCount() > 0) {
            View star = ((ViewGroup) footer).getChildAt(0);
            if (star instanceof ImageView) {
                AppUtils.setSizeDp(star, 14, 14);
            }
        }

        AppUtils.setTextSizeDp(this.accountTab, 14);
        AppUtils.setTextSizeDp(this.settingsTab, 14);
        if (this.customTab != null) {
            AppUtils.setTextSizeDp(this.customTab, 14);
        }
        View gear = root.findViewById(R.id.modal_gear);
        if (gear != null) {
            int s = AppUtils.widthPx(activity, 20);
            ViewGroup.LayoutParams lp = gear.getLayoutParams();
            lp.width = s;
            lp.height = s;
            gear.setLayoutParams(lp);
        }
        ImageView closeV = (ImageView) root.findViewById(R.id.modal_close);
        if (closeV != null && closeV.getVisibility() == View.VISIBLE) {
            int s = AppUtils.widthPx(activity, 40);
            ViewGroup.LayoutParams lp = closeV.getLayoutParams();
            lp.width = s;
            lp.height = s;
            closeV.setLayoutParams(lp);
            int pad = AppUtils.widthPx(activity, 9);
            closeV.setPadding(pad, pad, pad, pad);
        }
        // Tab minimum widths and paddings use AppUtils conversions directly rather than the panel
        // scale.
        if (accountTab != null) {
            accountTab.setMinWidth(AppUtils.widthPx(activity, 120));
            int h = AppUtils.widthPx(activity, 18);
            int vPad = AppUtils.heightPx(activity, 10);
            accountTab.setPadding(h, vPad, h, vPad);
        }
        if (settingsTab != null) {
            settingsTab.setMinWidth(AppUtils.widthPx(activity, 108));
            int h = AppUtils.widthPx(activity, 16);
            int vPad = AppUtils.heightPx(activity, 10);
            settingsTab.setPadding(h, vPad, h, vPad);
        }
        if (customTab != null) {
            customTab.setMinWidth(AppUtils.widthPx(activity, 120));
            int h = AppUtils.widthPx(activity, 16);
            int vPad = AppUtils.heightPx(activity, 10);
            customTab.setPadding(h, vPad, h, vPad);
        }
        TextView footerLeft = (TextView) root.findViewById(R.id.modal_footer_left);
        TextView footerRight = (TextView) root.findViewById(R.id.modal_footer_right);
        AppUtils.setTextSizeDp(footerLeft, 12);
        AppUtils.setTextSizeDp(footerRight, 12);
        AppUtils.setTextSizeDp((TextView) root.findViewById(R.id.modal_version), 13);

        setTextSizeById(R.id.sec_lang, 16);
        setTextSizeById(R.id.sec_source, 16);
        styleButton(this.sourcePrev, 14, 48, 40);
        styleButton(this.sourceLabel, 14, 96, 40);
        styleButton(this.sourceNext, 14, 48, 40);

        setTextSizeById(R.id.sec_hide_pack, 16);
        setTextSizeById(R.id.sec_server, 16);
        setTextSizeById(R.id.sec_aspect, 16);
        setTextSizeById(R.id.zap_title, 16);
        setTextSizeById(R.id.zap_status, 12);
        styleButton(this.langZhView, 14, 72, 40);
        styleButton(this.langEnView, 14, 72, 40);
        styleButton(this.showBuiltinView, 14, 72, 40);
        styleButton(this.hideBuiltinView, 14, 72, 40);
        styleButton(this.zapToggle, 14, 80, 40);
        setTextSizeById(R.id.boot_title, 16);
        setTextSizeById(R.id.boot_status, 12);
        setTextSizeById(R.id.deint_title, 16);
        setTextSizeById(R.id.deint_status, 12);
        styleButton(this.bootToggle, 14, 80, 40);
        styleButton(this.deintToggle, 14, 80, 40);
        styleButton(this.serverButton, 14, 0, 40);
        styleButton(this.aspect169, 13, 56, 40);
        styleButton(this.aspect43, 13, 56, 40);
        styleButton(this.aspectOriginal, 13, 56, 40);
        setTextSizeById(R.id.sec_audio_track, 16);
        setTextSizeById(R.id.sec_subtitle, 16);
        styleButton(this.audioTrackButton, 14, 88, 40);
        styleButton(this.subtitleButton, 14, 88, 40);

        // Row padding, minimum height and the gap between rows all use the panel scale. The gap is
        // applied only when the row has margin layout params and the scaled gap is positive.
        int rowH = scaledWidth(16);
        int rowV = scaledHeight(12);
        int rowGap = scaledHeight(10);
        int ri;
        for (ri = 0; ri < settingsRowIds.length; ri++) {
            int rowId = settingsRowIds[ri];
            View row = root.findViewById(rowId);
            if (row != null) {
                row.setPadding(rowH, rowV, rowH, rowV);
                row.setMinimumHeight(scaledHeight(56));
                ViewGroup.LayoutParams lpRow = row.getLayoutParams();
                if (lpRow instanceof ViewGroup.MarginLayoutParams && rowGap > 0) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lpRow;
                    // 第一个可见行不留上边距，其余行加间距
                    boolean first = false;
                    // The scan stops at the first visible row in settingsRowIds, and first is true
                    // only when that row is the current one. Outside PlayerActivity the source,
                    // audio and subtitle rows are hidden, so the aspect row is first and gets a
                    // top margin of 0.
                    for (int k = 0; k < settingsRowIds.length; k++) {
                        if (isRowVisible(settingsRowIds[k])) {
                            if (settingsRowIds[k] == rowId) {
                                first = true;
                            }
                            break;
                        }
                    }
                    mlp.topMargin = first ? 0 : rowGap;
                    row.setLayoutParams(mlp);
                }
            }
        }
        // Clip-to-padding off lets content draw into the side padding instead of being cut at its
        // edge.
        ScrollView scroll = (ScrollView) root.findViewById(R.id.settings_scroll);
        if (scroll != null) {
            scroll.setClipToPadding(false);
            scroll.setPadding(scaledWidth(24), 0, scaledWidth(24), 0);
        }
        View inner = root.findViewById(R.id.settings_scroll_inner);
        if (inner != null) {
            int pad = scaledHeight(28);
            inner.setPadding(0, pad, 0, pad);
        }

        // On non-TV devices the QR column and divider are hidden, and the login form takes the
        // full width with weight 0. updateAccountTab also hides them and clears the polling flags
        // there.
        boolean compactAccount = !AppUtils.isTv(activity);
        View loginPanel = root.findViewById(R.id.acct_login_panel);
        if (compactAccount) {
            View qrPanel = root.findViewById(R.id.acct_qr_panel);
            if (qrPanel != null) {
                qrPanel.setVisibility(View.GONE);
            }
            View guestDivider = root.findViewById(R.id.acct_guest_divider);
            if (guestDivider != null) {
                guestDivider.setVisibility(View.GONE);
            }
            if (loginPanel != null) {
                ViewGroup.LayoutParams lpLogin = loginPanel.getLayoutParams();
                if (lpLogin instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) lpLogin;
                    ll.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    ll.weight = 0;
                    loginPanel.setLayoutParams(ll);
                }
                loginPanel.setPadding(0, 0, 0, 0);
            }
        }
        // Guest panel padding uses density-based dp on non-TV devices and design units on TV, the
        // same split the QR sizing methods use.
        if (this.guestPanel != null) {
            int pad = compactAccount ? Math.round(16.0f * activity.getResources().getDisplayMetrics().density)
                    : AppUtils.widthPx(activity, 28);
            int padV = compactAccount ? Math.round(12.0f * activity.getResources().getDisplayMetrics().density)
                    : AppUtils.heightPx(activity, 12);
            this.guestPanel.setPadding(pad, padV, pad, padV);
        }
        if (loginPanel != null && !compactAccount) {
            loginPanel.setPadding(0, 0, AppUtils.widthPx(activity, 28), 0);
        }
        View qrPanel = root.findViewById(R.id.acct_qr_panel);
        if (qrPanel != null && !compactAccount) {
            qrPanel.setPadding(AppUtils.widthPx(activity, 28), 0, 0, 0);
        }
        applyInputRowLayout(R.id.acct_email_row, compactAccount ? 48 : 56);
        applyInputRowLayout(R.id.acct_pwd_row, compactAccount ? 48 : 56);
        // On TV only, a task is posted to guestPanel instead of calling layoutAccountQr directly.
        // Without a guest panel, layoutAccountQr runs at once, and with no parent to measure only
        // the min/max clamp applies.
        if (!compactAccount) {
            if (this.guestPanel != null) {
                this.guestPanel.post(new QrLoginTask(this, 4));
            } else {
                layoutAccountQr();
            }
            setTextSizeById(R.id.acct_qr_label, 13);
            setTextSizeById(R.id.acct_qr_subtitle, 11);
            setTextSizeById(R.id.acct_qr_status, 12);
            setTextSizeById(R.id.acct_status, 12);
            setTextSizeById(R.id.acct_label_name, 13);
            setTextSizeById(R.id.acct_label_pwd, 13);
            styleButton((TextView) root.findViewById(R.id.acct_login), 15, 0, 52);
            styleButton(this.logoutButton, 14, 0, 48);
            AppUtils.setTextSizeDp(this.emailInput, 15);
            AppUtils.setTextSizeDp(this.passwordInput, 15);
            setTextSizeById(R.id.acct_member_email_label, 12);
            setTextSizeById(R.id.acct_member_device_label, 12);
            setTextSizeById(R.id.acct_member_level_label, 12);
            setTextSizeById(R.id.acct_member_vip_label, 12);
            setTextSizeById(R.id.acct_member_svip_label, 12);
            setTextSizeById(R.id.acct_member_email, 15);
            setTextSizeById(R.id.acct_member_device, 13);
            setTextSizeById(R.id.acct_member_level, 15);
            setTextSizeById(R.id.acct_member_vip, 14);
            setTextSizeById(R.id.acct_member_svip, 14);
        }
        setTextSizeById(R.id.lan_qr_label, 13);
        setTextSizeById(R.id.lan_qr_subtitle, 11);
        // The LAN page is sized on every device type: a task is posted to the LAN guest panel when
        // present, otherwise layoutLanQr runs at once.
        View lanGuest = root.findViewById(R.id.lan_guest_panel);
        if (lanGuest != null) {
            lanGuest.post(new QrLoginTask(this, 3));
        } else {
            layoutLanQr();
        }
    }

    /**
     * Looks up every account view, sets localized labels and hints, and wires focus and click
     * listeners. It ends with updateAccountView so the guest or member panel matches the current
     * sign-in state. qrImage, emailInput, passwordInput, qrLabel and the login button are used
     * without null checks, so the account layout must contain them.
     */
    public final void bindAccountViews() {
        View root = rootView;
        this.accountStatus = (TextView) root.findViewById(R.id.acct_status);
        this.qrStatus = (TextView) root.findViewById(R.id.acct_qr_status);
        this.qrLabel = (TextView) root.findViewById(R.id.acct_qr_label);
        TextView qrSub = (TextView) root.findViewById(R.id.acct_qr_subtitle);
        this.emailInput = (EditText) root.findViewById(R.id.acct_email);
        this.passwordInput = (EditText) root.findViewById(R.id.acct_pwd);
        this.qrImage = (ImageView) root.findViewById(R.id.acct_qr_image);
        this.guestPanel = root.findViewById(R.id.acct_guest_panel);
        this.memberPanel = root.findViewById(R.id.acct_member_panel);
        this.memberEmail = (TextView) root.findViewById(R.id.acct_member_email);
        this.memberDevice = (TextView) root.findViewById(R.id.acct_member_device);
        this.memberLevel = (TextView) root.findViewById(R.id.acct_member_level);
        this.memberVip = (TextView) root.findViewById(R.id.acct_member_vip);
        this.memberSvip = (TextView) root.findViewById(R.id.acct_member_svip);
        this.logoutButton = (TextView) root.findViewById(R.id.acct_logout);

        this.qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.qrImage.setAdjustViewBounds(true);
        TextView nameLabel = (TextView) root.findViewById(R.id.acct_label_name);
        if (nameLabel != null) {
            nameLabel.setText(AppUtils.localize("account.nameLabel", "Account name", "Account name"));
        }
        TextView pwdLabel = (TextView) root.findViewById(R.id.acct_label_pwd);
        if (pwdLabel != null) {
            pwdLabel.setText(AppUtils.localize("account.pwdLabel", "Password", "Password"));
        }
        this.emailInput.setHint(AppUtils.localize("account.nameHint", "Enter TV service account", "Enter TV service account"));
        this.passwordInput.setHint(AppUtils.localize("account.pwdHint", "Enter login password", "Enter login password"));
        this.qrLabel.setText(AppUtils.localize("account.qrTitle", "Scan with WeChat or browser", "Scan with WeChat or browser"));
        if (qrSub != null) {
            qrSub.setText(AppUtils.localize("account.qrSubtitle", "Smart terminal auto activation", "Smart terminal auto activation"));
        }

        TextView loginButton = (TextView) root.findViewById(R.id.acct_login);
        loginButton.setText(AppUtils.localize("account.loginBtn", "Sign in", "Sign in"));
        TextView memberEmailLabel = (TextView) root.findViewById(R.id.acct_member_email_label);
        if (memberEmailLabel != null) {
            memberEmailLabel.setText(AppUtils.localize("account.email", "Email", "Email"));
        }
        TextView memberDeviceLabel = (TextView) root.findViewById(R.id.acct_member_device_label);
        if (memberDeviceLabel != null) {
            memberDeviceLabel.setText(AppUtils.localize("account.deviceId", "Device ID", "Device ID"));
        }
        TextView memberLevelLabel = (TextView) root.findViewById(R.id.acct_member_level_label);
        if (memberLevelLabel != null) {
            memberLevelLabel.setText(AppUtils.localize("account.level", "Plan", "Plan"));
        }
        TextView memberVipLabel = (TextView) root.findViewById(R.id.acct_member_vip_label);
        if (memberVipLabel != null) {
            memberVipLabel.setText(AppUtils.localize("account.vipExpire", "VIP expires", "VIP expires"));
        }
        TextView memberSvipLabel = (TextView) root.findViewById(R.id.acct_member_svip_label);
        if (memberSvipLabel != null) {
            memberSvipLabel.setText(AppUtils.localize("account.svipExpire", "SVIP expires", "SVIP expires"));
        }
        if (this.logoutButton != null) {
            this.logoutButton.setText(AppUtils.localize("account.logout", "Sign out", "Sign out"));
        }

        // Each input gets a SelectedFocusListener built with its surrounding row. On API 26 and
        // above, the field's own focus highlight is also disabled.
        View emailRow = root.findViewById(R.id.acct_email_row);
        EditText emailField = this.emailInput;
        if (emailRow != null && emailField != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                AndroidCompat.disableEditFocusHighlight(emailField);
            }
            emailField.setOnFocusChangeListener(new SelectedFocusListener(emailRow));
        }
        View pwdRow = root.findViewById(R.id.acct_pwd_row);
        EditText pwdField = this.passwordInput;
        if (pwdRow != null && pwdField != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                AndroidCompat.disableEditFocusHighlight(pwdField);
            }
            pwdField.setOnFocusChangeListener(new SelectedFocusListener(pwdRow));
        }

        loginButton.setOnClickListener(new SettingsClickListener(this, 15));
        if (this.logoutButton != null) {
            this.logoutButton.setOnClickListener(new SettingsClickListener(this, 16));
        }
        updateAccountView();
    }

    /**
     * Switches the title between Profile and Account based on AppUtils.isLoggedIn. The
     * constructor, refreshLabels and updateAccountView call it, so it follows sign-in changes.
     */
    public final void updateAccountTabTitle() {
        if (this.accountTab == null) {
            return;
        }
        if (AppUtils.isLoggedIn()) {
            this.accountTab.setText(AppUtils.localize("settings.tabCenter", "Profile", "个人中心"));
        } else {
            this.accountTab.setText(AppUtils.localize("settings.tabLogin", "Account", "账户登录"));
        }
    }

    /**
     * Rebuilds the numbered step list from scratch, removing the old rows first so repeated calls
     * do not stack duplicates. Each row is a horizontal LinearLayout holding a bold
     * accent-coloured number badge and a weighted body text; the first row has no top margin. It
     * ends with loadLanQr, which starts a background thread.
     */
    public final void bindLanViews() {
        View root = rootView;
        this.lanQrImage = (ImageView) root.findViewById(R.id.lan_qr_image);
        this.lanQrLabel = (TextView) root.findViewById(R.id.lan_qr_label);
        this.lanQrSubtitle = (TextView) root.findViewById(R.id.lan_qr_subtitle);
        ViewGroup stepPanel = (ViewGroup) root.findViewById(R.id.lan_steps_panel);
        Activity activity = this.hostActivity;
        if (stepPanel != null) {
            stepPanel.removeAllViews();
            String[] steps = new String[] {
                AppUtils.localize("settings.customStep1", "Same Wi-Fi as this TV, then scan to open the helper page", "手机与电视同一 Wi-Fi，扫码打开助手页"),
                AppUtils.localize("settings.customStep2", "Remote: change channel, volume, back", "遥控换台、音量、返回"),
                AppUtils.localize("settings.customStep3", "Push play and upload a channel list (txt / M3U)", "推送播放、上传频道列表（txt / M3U）"),
                AppUtils.localize("settings.customStep4", "Install apps and browse files on the box", "安装应用、浏览本机文件"),
                AppUtils.localize("settings.customStep5", "Sign in; Settings: language, zap, aspect, server, hide built-in sources", "登录电视账号；设置里改语言、换台、画面、服务器、隐藏内置源"),
                AppUtils.localize("settings.customStep6", "Tap a channel to play — opens live even if the TV is in the background", "频道页点台即播，电视在后台也会自动打开直播"),
                AppUtils.localize("settings.customStep7", "Remote Menu opens playback settings", "遥控菜单打开播放设置"),
                AppUtils.localize("settings.customStep8", "To remote the launcher after leaving live: enable Accessibility → LAN remote", "退出直播后要遥控桌面：系统无障碍里打开「局域网遥控」")
            };
            for (int i = 0; i < steps.length; i++) {
                String text = steps[i];
                // Spacing and sizes differ for TV: 10 versus 12 design units between rows, badge
                // width 28 versus 24, and badge text 18 versus 16.
                boolean wide = AppUtils.isTv(activity);
                int topMargin = i == 0 ? 0 : AppUtils.heightPx(activity, wide ? 10 : 12);
                int badgeWidth = AppUtils.widthPx(activity, wide ? 28 : 24);
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = topMargin;
                row.setLayoutParams(rowParams);

                TextView num = new TextView(activity);
                num.setText(String.valueOf(i + 1));
                num.setTextColor(AppUtils.getColor(activity, R.color.epg_accent));
                num.setTypeface(Typeface.DEFAULT_BOLD);
                num.setGravity(Gravity.CENTER);
                num.setMinWidth(badgeWidth);
                AppUtils.setTextSizeDp(num, wide ? 18 : 16);

                TextView body = new TextView(activity);
                body.setText(text);
                body.setTextColor(AppUtils.getColor(activity, R.color.text));
                AppUtils.setTextSizeDp(body, 13);

                // Width 0 with weight 1 gives the body all the width left after the fixed-width
                // badge, so long steps wrap instead of squeezing the badge.
                LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                bodyParams.leftMargin = AppUtils.widthPx(activity, 8);

                row.addView(num, new LinearLayout.LayoutParams(badgeWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.addView(body, bodyParams);
                stepPanel.addView(row);
            }
        }
        ViewGroup lanPanel = (ViewGroup) root.findViewById(R.id.lan_qr_panel);
        if (lanPanel != null) {
            // The desktop remote label is first looked up by its "lan_a11y" tag, so a rebind
            // reuses the one view instead of adding another.
            if (this.desktopRemoteLabel == null) {
                this.desktopRemoteLabel = (TextView) lanPanel.findViewWithTag("lan_a11y");
            }
            if (this.desktopRemoteLabel == null) {
                this.desktopRemoteLabel = new TextView(activity);
                this.desktopRemoteLabel.setTag("lan_a11y");
                this.desktopRemoteLabel.setFocusable(true);
                this.desktopRemoteLabel.setClickable(true);
                this.desktopRemoteLabel.setGravity(Gravity.CENTER);
                this.desktopRemoteLabel.setTextColor(AppUtils.getColor(activity, R.color.epg_accent));
                AppUtils.setTextSizeDp(this.desktopRemoteLabel, 12);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = AppUtils.heightPx(activity, 8);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                lanPanel.addView(this.desktopRemoteLabel, lp);
                this.desktopRemoteLabel.setOnClickListener(new SettingsClickListener(this, 19));
            }
            // The text reflects only whether LanInputService.instance is non-null when this bind
            // runs; nothing here updates it later.
            boolean desktopRemoteReady = LanInputService.instance != null;
            this.desktopRemoteLabel.setText(desktopRemoteReady
                    ? AppUtils.localize("settings.customA11yOn", "Desktop remote: on", "桌面遥控：已开启")
                    : AppUtils.localize("settings.customA11yOff", "Desktop remote: tap to enable Accessibility", "桌面遥控：点此开启无障碍"));
        }
        if (this.lanQrImage != null) {
            this.lanQrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.lanQrImage.setAdjustViewBounds(true);
        }
        TextView importLocal = (TextView) root.findViewById(R.id.custom_import_local);
        if (importLocal != null) {
            importLocal.setText(AppUtils.localize("localimport.button", "Import local file (txt / M3U)", "本地文件导入（txt / M3U）"));
            importLocal.setOnClickListener(new SettingsClickListener(this, 17));
        }
        TextView importUrl = (TextView) root.findViewById(R.id.custom_import_url);
        if (importUrl != null) {
            importUrl.setText(AppUtils.localize("urlimport.button", "Import from URL (M3U / txt)", "网络连接导入（M3U / txt）"));
            importUrl.setOnClickListener(new SettingsClickListener(this, 18));
        }
        loadLanQr();
    }

    /**
     * Binds the playback rows, sets localized titles, attaches click listeners and syncs each
     * control's selected state from stored settings. The source, audio and subtitle rows appear
     * only in PlayerActivity; elsewhere the method returns before touching the track buttons. The
     * language, zap, server title and aspect views are dereferenced without null checks, so the
     * settings layout must contain them.
     */
    public final void bindSettingsViews() {
        View root = rootView;
        View sourceRow = root.findViewById(R.id.row_source);
        this.sourcePrev = (TextView) root.findViewById(R.id.source_prev);
        this.sourceLabel = (TextView) root.findViewById(R.id.source_label);
        this.sourceNext = (TextView) root.findViewById(R.id.source_next);
        Activity activity = this.hostActivity;
        boolean isPlayer = activity instanceof PlayerActivity;
        if (sourceRow != null) {
            sourceRow.setVisibility(isPlayer ? View.VISIBLE : View.GONE);
        }
        if (isPlayer) {
            TextView sourceTitle = (TextView) root.findViewById(R.id.sec_source);
            if (sourceTitle != null) {
                sourceTitle.setText(AppUtils.localize("settings.sourceTitle", "Change source", "切源"));
            }
            // The current source text comes from the engine's cycleSource with argument 3, and the
            // resolution badges are updated alongside. With no engine or an empty result, a
            // formatted placeholder built from 1, an empty suffix and 0 is shown.
            if (isPlayer && this.sourceLabel != null) {
                PlayerActivity playerActivity = (PlayerActivity) activity;
                String sourceText = "";
                LivePlayEngine engine = playerActivity.liveEngine;
                if (engine != null) {
                    sourceText = engine.cycleSource(3);
                    playerActivity.updateResolutionBadges();
                }
                if (sourceText == null || sourceText.length() == 0) {
                    sourceText = AppUtils.localizeFormat("player.sourceMenu", "Src %1$d%2$s/%3$d", "源%1$d%2$s/%3$d", 1, "", 0);
                }
                this.sourceLabel.setText(sourceText);
            }
            SettingsClickListener prevClick = new SettingsClickListener(this, 11);
            SettingsClickListener nextClick = new SettingsClickListener(this, 12);
            if (this.sourcePrev != null) {
                this.sourcePrev.setOnClickListener(prevClick);
            }
            if (this.sourceNext != null) {
                this.sourceNext.setOnClickListener(nextClick);
            }
            // The label shares the next button's listener object, so clicking it acts the same as
            // clicking next.
            View sourceLabelView = this.sourceLabel;
            if (sourceLabelView != null) {
                sourceLabelView.setOnClickListener(nextClick);
            }
        }

        TextView langTitle = (TextView) root.findViewById(R.id.sec_lang);
        langTitle.setText(AppUtils.localize("settings.langTitle", "Language", "Language"));
        this.langZhView = (TextView) root.findViewById(R.id.lang_zh);
        this.langEnView = (TextView) root.findViewById(R.id.lang_en);
        this.langZhView.setText(AppUtils.localize("settings.langZh", "中文", "中文"));
        this.langEnView.setText(AppUtils.localize("settings.langEn", "English", "English"));
        SettingsClickListener zhClick = new SettingsClickListener(this, 23);
        SettingsClickListener enClick = new SettingsClickListener(this, 0);
        this.langZhView.setOnClickListener(zhClick);
        this.langEnView.setOnClickListener(enClick);
        updateLanguageSelection();

        TextView hideTitle = (TextView) root.findViewById(R.id.sec_hide_pack);
        if (hideTitle != null) {
            hideTitle.setText(AppUtils.localize("settings.hideBuiltinTitle", "Built-in sources", "内置源"));
        }
        this.showBuiltinView = (TextView) root.findViewById(R.id.hide_show);
        this.hideBuiltinView = (TextView) root.findViewById(R.id.hide_hide);
        if (this.showBuiltinView != null) {
            this.showBuiltinView.setText(AppUtils.localize("settings.hideBuiltinShow", "Show", "显示"));
            this.showBuiltinView.setOnClickListener(new SettingsClickListener(this, 1));
        }
        if (this.hideBuiltinView != null) {
            this.hideBuiltinView.setText(AppUtils.localize("settings.hideBuiltinHide", "Hide", "隐藏"));
            this.hideBuiltinView.setOnClickListener(new SettingsClickListener(this, 2));
        }
        updateBuiltinSelection();

        TextView zapTitle = (TextView) root.findViewById(R.id.zap_title);
        zapTitle.setText(AppUtils.localize("settings.zapInvert", "Invert channel up/down", "Invert channel up/down"));
        this.zapStatus = (TextView) root.findViewById(R.id.zap_status);
        this.zapToggle = (TextView) root.findViewById(R.id.zap_toggle);
        updateZapState();
        this.zapToggle.setOnClickListener(new SettingsClickListener(this, 3));

        TextView bootTitle = (TextView) root.findViewById(R.id.boot_title);
        if (bootTitle != null) {
            bootTitle.setText(AppUtils.localize("settings.bootTitle", "Launch on boot", "开机启动"));
        }
        this.bootStatus = (TextView) root.findViewById(R.id.boot_status);
        this.bootToggle = (TextView) root.findViewById(R.id.boot_toggle);
        updateBootState();
        if (this.bootToggle != null) {
            this.bootToggle.setOnClickListener(new SettingsClickListener(this, 4));
        }

        TextView deintTitle = (TextView) root.findViewById(R.id.deint_title);
        if (deintTitle != null) {
            deintTitle.setText(AppUtils.localize("settings.deintTitle", "De-interlace", "去隔行"));
        }
        this.deintToggle = (TextView) root.findViewById(R.id.deint_toggle);
        updateDeintState();
        if (this.deintToggle != null) {
            this.deintToggle.setOnClickListener(new SettingsClickListener(this, 5));
        }

        TextView serverTitle = (TextView) root.findViewById(R.id.sec_server);
        serverTitle.setText(AppUtils.localize("settings.serverTitle", "Server (API line)", "Server (API line)"));
        this.serverButton = (TextView) root.findViewById(R.id.btn_server);
        if (this.serverButton != null) {
            // An empty saved address shows the Configure server prompt; otherwise the address
            // itself becomes the button text.
            String savedServer = AppUtils.getServerAddress(activity);
            this.serverButton.setText(savedServer.isEmpty()
                    ? AppUtils.localize("settings.serverConfigure", "Configure server", "Configure server")
                    : savedServer);
        }
        this.serverButton.setOnClickListener(new SettingsClickListener(this, 6));

        TextView aspectTitle = (TextView) root.findViewById(R.id.sec_aspect);
        aspectTitle.setText(AppUtils.localize("settings.aspectTitle", "Aspect ratio", "Aspect ratio"));
        this.aspect169 = (TextView) root.findViewById(R.id.asp_169);
        this.aspect43 = (TextView) root.findViewById(R.id.asp_43);
        this.aspectOriginal = (TextView) root.findViewById(R.id.asp_orig);
        this.aspectOriginal.setText(AppUtils.localize("settings.aspectOrig", "Original", "Original"));
        this.aspect169.setOnClickListener(new SettingsClickListener(this, 7));
        this.aspect43.setOnClickListener(new SettingsClickListener(this, 8));
        this.aspectOriginal.setOnClickListener(new SettingsClickListener(this, 9));
        updateAspectSelection();

        View audioRow = root.findViewById(R.id.row_audio_track);
        View subtitleRow = root.findViewById(R.id.row_subtitle);
        this.audioTrackButton = (TextView) root.findViewById(R.id.btn_audio_track);
        this.subtitleButton = (TextView) root.findViewById(R.id.btn_subtitle);
        if (!isPlayer) {
            if (audioRow != null) {
                audioRow.setVisibility(View.GONE);
            }
            if (subtitleRow != null) {
                subtitleRow.setVisibility(View.GONE);
            }
            return;
        }
        TextView audioTitle = (TextView) root.findViewById(R.id.sec_audio_track);
        audioTitle.setText(AppUtils.localize("settings.audioRow", "Audio", "音轨"));
        TextView subTitle = (TextView) root.findViewById(R.id.sec_subtitle);
        subTitle.setText(AppUtils.localize("settings.subRow", "Subtitle", "字幕"));
        updateTrackLabels();

        this.audioTrackButton.setOnClickListener(new SettingsClickListener(this, 13));
        this.subtitleButton.setOnClickListener(new SettingsClickListener(this, 14));
    }

    /**
     * Climbs from the given view through its parents to the enclosing settings row and targets
     * that row. If no row ID is found, it targets the view itself. Any pending runs of the earlier
     * task are removed, then the new task is posted twice: once for the next UI pass and again 80
     * ms later.
     */
    public final void scrollToRow(View view) {
        ScrollView scrollView = (ScrollView) this.rootView.findViewById(R.id.settings_scroll);
        if (scrollView == null) {
            return;
        }
        View rowView = view;
        while (rowView != null) {
            int id = rowView.getId();
            if (id == R.id.row_source || id == R.id.row_lang || id == R.id.row_hide_pack
                    || id == R.id.row_zap || id == R.id.row_boot || id == R.id.row_deint
                    || id == R.id.row_server || id == R.id.row_aspect
                    || id == R.id.row_audio_track || id == R.id.row_subtitle) {
                view = rowView;
                break;
            }
            Object parent = rowView.getParent();
            rowView = parent instanceof View ? (View) parent : null;
        }
        if (this.scrollTask != null) {
            scrollView.removeCallbacks(this.scrollTask);
        }
        this.scrollTask = new UiTask(this, scrollView, view, 2);
        scrollView.post(this.scrollTask);
        scrollView.postDelayed(this.scrollTask, 80L);
    }

    /**
     * With a dialog, its own showing state decides. Without one, the panel counts as showing while
     * the host activity is neither finishing nor destroyed.
     */
    public final boolean isShowing() {
        Dialog d = this.dialog;
        if (d != null) {
            return d.isShowing();
        }
        Activity host = this.hostActivity;
        if (host.isFinishing()) {
            return false;
        }
        return !host.isDestroyed();
    }

    /**
     * Non-TV devices skip QR login entirely: the QR column and divider are hidden, qrStopped is
     * set and qrPolling cleared. On TV, signed-in users go straight to updateAccountView. Guests
     * get a login URL from Pcdn.qrLogin, with one re-initialisation attempt from the App config if
     * it comes back empty.
     */
    public final void updateAccountTab() {
        if (!AppUtils.isTv(this.hostActivity)) {
            View qrPanel = this.rootView.findViewById(R.id.acct_qr_panel);
            if (qrPanel != null) {
                qrPanel.setVisibility(View.GONE);
            }
            View divider = this.rootView.findViewById(R.id.acct_guest_divider);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
            this.qrStopped = true;
            this.qrPolling = false;
            return;
        }
        if (this.qrImage == null) {
            return;
        }
        if (AppUtils.isLoggedIn()) {
            updateAccountView();
            return;
        }
        // Re-initialisation needs a non-empty login URL and a non-empty API URL; a missing login
        // URL only logs a warning. Any exception is logged and swallowed, so the second qrLogin
        // call still happens.
        String url = Pcdn.qrLogin();
        if (url == null || url.isEmpty()) {
            try {
                AppConfig data = App.instance.config;
                if (data != null) {
                    String api = data.apiUrl != null ? data.apiUrl : "";
                    String login = data.loginUrl != null ? data.loginUrl : "";
                    if (login.isEmpty()) {
                        AppUtils.logWarn("Settings QR: login page empty — check config.json web_url");
                    } else if (!api.isEmpty()) {
                        String iconBase = data.iconSignBase != null ? data.iconSignBase : "";
                        Pcdn.init(api, login, iconBase);
                        AppUtils.logInfo("Settings QR re-init web=" + (data.webUrl != null ? data.webUrl : "") + " login=" + login);
                    }
                }
            } catch (Throwable t) {
                AppUtils.logError("Settings QR re-init failed", t);
            }
            url = Pcdn.qrLogin();
        }
        // If there is still no URL, the label shows a network error and the QR image is cleared,
        // so no earlier code stays on screen.
        if (url == null || url.isEmpty()) {
            if (this.qrLabel != null) {
                this.qrLabel.setText(AppUtils.localize("account.netErr", "Network error — retry", "Network error — retry"));
            }
            this.qrImage.setImageBitmap(null);
            AppUtils.logWarn("Settings QR url empty — check config web_url");
            return;
        }
        if (this.qrLabel != null) {
            this.qrLabel.setText(AppUtils.localize("account.qrTitle", "Scan with WeChat or browser", "Scan with WeChat or browser"));
        }
        if (this.qrStatus != null) {
            this.qrStatus.setVisibility(View.GONE);
        }
        // The image task is posted on every call, but the poll thread starts only when qrPolling
        // is false. Repeated calls from selectTab or refresh therefore start no extra pollers, and
        // qrPolling is set before the thread starts.
        this.qrImage.post(new BackgroundTask(this, url, 1));
        if (!this.qrPolling && !AppUtils.isLoggedIn()) {
            this.qrPolling = true;
            this.qrStopped = false;
            updateQrStatus();
            AppUtils.logInfo("Settings QR poll start");
            new Thread(new QrLoginTask(this, 2), "ms-qr-poll").start();
        }
    }

    /**
     * Shows the title and a waiting subtitle at once, then starts a new named thread on each call.
     * selectTab, refresh and bindLanViews all call it.
     */
    public final void loadLanQr() {
        if (this.lanQrLabel != null) {
            this.lanQrLabel.setText(AppUtils.localize("settings.customQrTitle", "Scan to connect", "扫码连接电视"));
        }
        if (this.lanQrSubtitle != null) {
            this.lanQrSubtitle.setText(AppUtils.localize("emptyHome.noLan", "Waiting for LAN address…", "等待局域网地址…"));
        }
        new Thread(new QrLoginTask(this, 0), "ms-lan-qr").start();
    }

    /**
     * Rounds to the nearest pixel: with widthScale 0.75, 14 becomes 10.5, which rounds to 11.
     */
    public final int scaledWidth(int px) {
        return Math.round(this.widthScale * px);
    }

    public final int scaledHeight(int px) {
        return Math.round(this.heightScale * px);
    }

    /** 遥控按键：返回 / 菜单关闭面板，方向键在页签与各行之间移动焦点。 */
    public final boolean handleKey(int key) {
        // BACK and MENU both close the panel and are always consumed.
        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MENU) {
            this.host.close();
            return true;
        }
        View rootView = this.rootView;
        // The focused view is clicked only if it is focusable and shown. Otherwise the key falls
        // through and, not being a direction key, returns false.
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            View focused = rootView.findFocus();
            if (focused != null && focused.isFocusable() && focused.isShown() && focused.performClick()) {
                return true;
            }
        }
        // On a tab, or on the logout button of the account page, left and right switch pages
        // instead of moving focus.
        if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            View focused = rootView.findFocus();
            if (focused == this.accountTab || focused == this.settingsTab || focused == this.customTab
                    || (this.currentTab == 0 && focused == this.logoutButton)) {
                // On the playback page (1), RIGHT selects page 2 and focuses its tab. LEFT from
                // page 0 or RIGHT from page 2 is out of range and is consumed with no change. Page
                // 2 is refused when customTab is null.
                int index = key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                int nextTab = this.currentTab + index;
                if (nextTab >= 0 && nextTab <= 2 && (nextTab != 2 || this.customTab != null)) {
                    selectTab(nextTab);
                    View nextFocus;
                    if (nextTab == 0) {
                        nextFocus = this.accountTab;
                    } else if (nextTab == 2) {
                        nextFocus = this.customTab;
                    } else {
                        nextFocus = this.settingsTab;
                    }
                    if (nextFocus != null) {
                        nextFocus.requestFocus();
                    }
                }
                return true;
            }
            // Left/right pairs inside rows are handled by hand. The language buttons and the
            // built-in show/hide buttons swap focus, and the aspect buttons step between 16:9, 4:3
            // and Original. Any source control cycles the source, with LEFT passing 1 and RIGHT
            // passing 0.
            if (focused != null) {
                boolean left = key == KeyEvent.KEYCODE_DPAD_LEFT;
                if (focused == this.langEnView && left) {
                    this.langZhView.requestFocus();
                    return true;
                }
                if (focused == this.langZhView && !left) {
                    this.langEnView.requestFocus();
                    return true;
                }
                if (focused == this.hideBuiltinView && left && this.showBuiltinView != null) {
                    this.showBuiltinView.requestFocus();
                    return true;
                }
                if (focused == this.showBuiltinView && !left && this.hideBuiltinView != null) {
                    this.hideBuiltinView.requestFocus();
                    return true;
                }
                if (focused == this.aspect43 && left) {
                    this.aspect169.requestFocus();
                    return true;
                }
                if ((focused == this.aspectOriginal && left) || (focused == this.aspect169 && !left)) {
                    this.aspect43.requestFocus();
                    return true;
                }
                if (focused == this.aspect43 && !left) {
                    this.aspectOriginal.requestFocus();
                    return true;
                }
                if (focused == this.sourcePrev || focused == this.sourceLabel || focused == this.sourceNext) {
                    cycleSource(left ? 1 : 0);
                    return true;
                }
            }
            // Unmatched left/right is consumed everywhere except in an EditText. There, returning
            // false leaves the key to the field's default handling.
            return !(focused instanceof EditText);
        }
        // Every key but up and down is reported as unhandled.
        if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN) {
            return false;
        }
        View focused = rootView.findFocus();
        boolean up = key == KeyEvent.KEYCODE_DPAD_UP;
        // From a tab, UP is swallowed. DOWN on the playback page prefers the source label when its
        // row is visible, otherwise the first focusable control in the first visible row. DOWN on
        // the account page goes to logout when shown, else the email field. The key is consumed
        // even when no target is found.
        if (focused == this.accountTab || focused == this.settingsTab || focused == this.customTab) {
            if (up) {
                return true;
            }
            if (this.currentTab == 1) {
                View[][] rows = visibleSettingsRows();
                View target = null;
                if (rows.length > 0) {
                    if (isRowVisible(R.id.row_source) && this.sourceLabel != null) {
                        target = this.sourceLabel;
                    }
                    if (target == null) {
                        target = pickFocusable(rows[0], 0);
                    }
                }
                if (target != null) {
                    target.requestFocus();
                    scrollToRow(target);
                    return true;
                }
            }
            if (this.currentTab == 0) {
                View target = null;
                if (this.logoutButton != null && this.logoutButton.isShown()) {
                    target = this.logoutButton;
                } else if (this.emailInput != null) {
                    target = this.emailInput;
                }
                if (target != null && target.isShown()) {
                    target.requestFocus();
                }
            }
            return true;
        }
        // On the account page, logout returns to the tab on UP and keeps focus on DOWN. Otherwise
        // focus steps through email, password and login in order. UP from email or from any other
        // view goes back to the account tab, and DOWN past login stays put.
        if (this.currentTab == 0) {
            if (this.logoutButton != null && this.logoutButton.isShown() && focused == this.logoutButton) {
                if (up && this.accountTab != null) {
                    this.accountTab.requestFocus();
                }
                return true;
            }
            View[] accountRows = new View[] { this.emailInput, this.passwordInput, rootView.findViewById(R.id.acct_login) };
            int index = -1;
            for (int i = 0; i < accountRows.length; i++) {
                if (accountRows[i] != null && accountRows[i] == focused) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                if (up && this.accountTab != null) {
                    this.accountTab.requestFocus();
                }
                return true;
            }
            int nextIndex = up ? index - 1 : index + 1;
            if (nextIndex < 0) {
                if (this.accountTab != null) {
                    this.accountTab.requestFocus();
                }
                return true;
            }
            if (nextIndex >= accountRows.length) {
                return true;
            }
            View next = accountRows[nextIndex];
            if (next != null && next.isShown()) {
                next.requestFocus();
                return true;
            }
            return true;
        }
        // The phone-assistant page has no row navigation here: UP always returns to its tab and
        // DOWN is consumed.
        if (this.currentTab == 2) {
            if (up && this.customTab != null) {
                this.customTab.requestFocus();
            }
            return true;
        }
        // Finds the focused control's row and column in the visible grid, then moves one row while
        // keeping the column through pickFocusable. From 4:3 (aspect row, column 1), DOWN lands on
        // the zap toggle when that row is visible, since its one-item row clamps column 1 to 0. UP
        // from the first row returns to the settings tab.
        if (this.currentTab == 1) {
            View[][] all = visibleSettingsRows();
            int ri = -1;
            int ci = 0;
            for (int r = 0; r < all.length; r++) {
                for (int c = 0; c < all[r].length; c++) {
                    if (all[r][c] == focused) {
                        ri = r;
                        ci = c;
                        break;
                    }
                }
                if (ri >= 0) {
                    break;
                }
            }
            if (ri >= 0) {
                int nextRow = up ? ri - 1 : ri + 1;
                if (nextRow < 0) {
                    if (this.settingsTab != null) {
                        this.settingsTab.requestFocus();
                    }
                    return true;
                }
                if (nextRow >= all.length) {
                    return true;
                }
                View next = pickFocusable(all[nextRow], ci);
                if (next != null) {
                    next.requestFocus();
                    scrollToRow(next);
                }
                return true;
            }
        }
        // Views outside the grid fall back to Android focus search, first from the focused view
        // and then from the root. A ScrollView result is ignored so focus does not land on the
        // container. An unusable result returns false.
        int direction = key == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : View.FOCUS_DOWN;
        View next = focused != null ? focused.focusSearch(direction) : null;
        if (next == null) {
            next = rootView.focusSearch(direction);
        }
        if (next instanceof ScrollView) {
            next = null;
        }
        if (next != null && next != focused && next.isShown() && next.isFocusable()) {
            next.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Relabels everything, then refreshes page-specific state. A signed-in account page shows the
     * member view, a guest account page reruns the QR setup, and the phone-assistant page reloads
     * the LAN QR.
     */
    public final void refresh() {
        refreshLabels();
        updateTrackLabels();
        if (this.currentTab == 0) {
            if (AppUtils.isLoggedIn()) {
                updateAccountView();
            } else {
                updateAccountTab();
            }
        } else if (this.currentTab == 2) {
            loadLanQr();
        }
    }

    /**
     * The waiting message shows only for a guest while polling is active; every other state hides
     * it. While polling, the separate account status line is hidden too, and this method never
     * shows it again.
     */
    public final void updateQrStatus() {
        if (this.qrStatus != null) {
            if (!AppUtils.isLoggedIn() && this.qrPolling) {
                this.qrStatus.setVisibility(View.VISIBLE);
                this.qrStatus.setTextColor(AppUtils.getColor(this.hostActivity, R.color.text_dim));
                this.qrStatus.setText(AppUtils.localize("account.qrWaiting", "Waiting for phone confirmation", "Waiting for phone confirmation") + "…");
            } else {
                this.qrStatus.setVisibility(View.GONE);
            }
        }
        if (this.accountStatus != null && this.qrPolling) {
            this.accountStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Uses exact string matches against "16:9", "4:3" and "orig"; any other stored value leaves
     * all three buttons unselected.
     */
    public final void updateAspectSelection() {
        String aspect = AppUtils.getAspectRatio(this.hostActivity);
        if (this.aspect169 != null) {
            this.aspect169.setSelected("16:9".equals(aspect));
        }
        if (this.aspect43 != null) {
            this.aspect43.setSelected("4:3".equals(aspect));
        }
        if (this.aspectOriginal != null) {
            this.aspectOriginal.setSelected("orig".equals(aspect));
        }
        refreshDrawables(this.aspect169, this.aspect43, this.aspectOriginal);
    }

    /**
     * Show and Hide always take opposite states, so exactly one is selected when both views exist.
     */
    public final void updateBuiltinSelection() {
        boolean hidden = AppUtils.isBuiltinHidden(this.hostActivity);
        if (this.showBuiltinView != null) {
            this.showBuiltinView.setSelected(!hidden);
        }
        if (this.hideBuiltinView != null) {
            this.hideBuiltinView.setSelected(hidden);
        }
        refreshDrawables(this.showBuiltinView, this.hideBuiltinView);
    }

    /**
     * Only the exact tag "zh-CN" selects Chinese. Any other value, including null or "zh", selects
     * English.
     */
    public final void updateLanguageSelection() {
        boolean isZhCN = "zh-CN".equals(AppUtils.language);
        if (this.langZhView != null) {
            this.langZhView.setSelected(isZhCN);
        }
        if (this.langEnView != null) {
            this.langEnView.setSelected(!isZhCN);
        }
        refreshDrawables(this.langZhView, this.langEnView);
    }

    /**
     * Runs only in PlayerActivity with both track buttons present. Each label falls back to Choose
     * when there is no player, and to an unsupported message when the player cannot switch tracks.
     */
    public final void updateTrackLabels() {
        Activity activity = this.hostActivity;
        if (!(activity instanceof PlayerActivity) || this.audioTrackButton == null || this.subtitleButton == null) {
            return;
        }
        PlayerActivity playerActivity = (PlayerActivity) activity;
        String audioText;
        if (playerActivity.player == null) {
            audioText = AppUtils.localize("track.choose", "Choose", "选择");
        } else if (!playerActivity.player.trackSwitchSupported()) {
            audioText = AppUtils.localize("track.unsupported", "Track switching not supported", "当前设备不支持切换音轨/字幕");
        } else {
            List<PlayerTrack> audios = playerActivity.player.audioTracks();
            if (audios.isEmpty()) {
                audioText = AppUtils.localize("track.audioNone", "No alternate audio track", "没有其它音轨");
            } else {
                // idx ends one past the match, which gives a 1-based ordinal. With audio track
                // indices 3, 5 and 7 and 5 selected, idx is 2, labelled as track 2 of 3. If
                // nothing matches, the first track is shown as ordinal 1.
                int selected = playerActivity.player.selectedAudioIndex();
                PlayerTrack current = null;
                int idx = 0;
                while (true) {
                    if (idx >= audios.size())
                        break;
                    if (audios.get(idx).index == selected) {
                        current = audios.get(idx);
                        idx++;
                        break;
                    }
                    idx++;
                }
                if (current == null) {
                    current = audios.get(0);
                    idx = 1;
                }
                audioText = PlayerActivity.trackOrdinalLabel(current, idx, audios.size(), false);
            }
        }
        this.audioTrackButton.setText(audioText);

        String subText;
        if (playerActivity.player == null) {
            subText = AppUtils.localize("track.choose", "Choose", "选择");
        } else if (!playerActivity.player.trackSwitchSupported()) {
            subText = AppUtils.localize("track.unsupported", "Track switching not supported", "当前设备不支持切换音轨/字幕");
        } else {
            // The subtitle mode is checked first: "off" shows Off whatever the tracks are.
            // Otherwise an empty track list shows the no-subtitle message.
            String subtitleMode = AppUtils.getSubtitleMode(playerActivity);
            if ("off".equals(subtitleMode)) {
                subText = AppUtils.localize("track.subOff", "Off", "关闭字幕");
            } else {
                List<PlayerTrack> subs = playerActivity.player.subtitleTracks();
                String emptyKey;
                String emptyDefault;
                if (subs.isEmpty()) {
                    emptyKey = "track.subNone";
                    emptyDefault = "No subtitle track";
                    subText = AppUtils.localize(emptyKey, emptyDefault, "没有字幕轨");
                } else {
                    int selSub = playerActivity.player.selectedSubtitleIndex();
                    // With no selected subtitle, auto or empty mode reports loading while the
                    // player has a subtitle pending or any track is a text subtitle. If neither
                    // holds, it shows auto with no text subtitle. Any other mode shows Off.
                    if (selSub < 0) {
                        if ("auto".equals(subtitleMode) || subtitleMode.isEmpty()) {
                            // 字幕仍在加载，或存在文本字幕时显示“加载中”
                            boolean loading = playerActivity.player.subtitlePending();
                            if (!loading) {
                                for (PlayerTrack sub : subs) {
                                    if (ChannelPlayerView.isTextSubtitle(sub)) {
                                        loading = true;
                                        break;
                                    }
                                }
                            }
                            subText = loading
                                    ? AppUtils.localize("track.autoLoading", "Auto · loading…", "自动 · 加载中…")
                                    : AppUtils.localize("track.autoNoText", "Auto · no text sub",
                                            "自动 · 无文本字幕");
                        } else {
                            subText = AppUtils.localize("track.subOff", "Off", "关闭字幕");
                        }
                    } else {
                        // Uses the same 1-based ordinal search as audio, but an unmatched
                        // selection shows Choose instead of falling back to the first track. In
                        // auto or empty mode the ordinal label is wrapped with the Auto prefix.
                        PlayerTrack current = null;
                        int idx = 0;
                        while (true) {
                            if (idx >= subs.size())
                                break;
                            if (subs.get(idx).index == selSub) {
                                current = subs.get(idx);
                                idx++;
                                break;
                            }
                            idx++;
                        }
                        if (current == null) {
                            subText = AppUtils.localize("track.choose", "Choose", "选择");
                        } else {
                            subText = PlayerActivity.trackOrdinalLabel(current, idx, subs.size(), true);
                            if ("auto".equals(subtitleMode) || subtitleMode.isEmpty()) {
                                subText = AppUtils.localizeFormat("track.autoCurrent", "Auto · %s", "自动 · %s", subText);
                            }
                        }
                    }
                }
            }
        }
        this.subtitleButton.setText(subText);
    }
}
