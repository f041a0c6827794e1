/*
 * Runs the full-screen live player. initViews builds the views, wires the lists and the player,
 * and registers this activity in the static hooks of the remote, auth, settings, channel-list and
 * push modules. It then starts either the intent's channel or the saved one. Catalog channels go
 * through playCurrent and pushed URLs through playPushUrl; both reset per-channel state, show the
 * EPG bar and start LivePlayEngine at once or, for mshd sources, after Activation. Keys pass
 * through dispatchKeyEvent, then handleKeyDown, where splash, open overlays, sidebar and push mode
 * claim them in that order. Timers are reusable PlayerTask objects on one main-looper handler,
 * removed before each post.
 */
package com.galnotor.live.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.cache.ChannelCatalog;
import app.cache.ChannelListener;
import app.cache.TvList;
import app.cache.UserStore;

import com.hd.zhibo.R;
import com.galnotor.live.App;
import com.galnotor.live.player.ChannelPlayerView;
import com.galnotor.live.player.ChannelResumeStore;
import com.galnotor.live.player.LivePlayEngine;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.player.PcdnSession;
import com.galnotor.live.player.PlayerTrack;
import com.galnotor.live.player.PushMediaKind;
import com.galnotor.live.player.PlayerUtils;

import app.util2.AppUtils;

import app.util.EpgStore;
import app.util.ProgramInfo;

import app.startup.ActivityTracker;
import app.httpd.PushReceiver;
import app.httpd.RemoteKeyHandler;
import app.httpd.AuthEvents;
import app.httpd.AuthListener;
import app.httpd.RemotePlayer;
import app.httpd.RemoteSession;
import app.httpd.SettingsEvents;
import app.httpd.SettingsListener;

import app.listeners.ActionClickListener;
import app.listeners.BackKeyListener;
import app.listeners.EpgLoadTask;
import app.listeners.DeferredPlayTask;
import app.listeners.DismissOnClickListener;
import app.net.Activation;
import app.net.DeferredRunnable;
import app.listeners.ListHoverFocusListener;
import app.listeners.PlayerDismissListener;
import app.listeners.PlayerEventListener;
import app.listeners.PlayerFocusListener;
import app.listeners.PlayerGestureListener;
import app.listeners.PlayerHostAdapter;
import app.listeners.PlayerItemClickListener;
import app.listeners.PlayerItemLongClickListener;
import app.listeners.PlayerListAdapter;
import app.listeners.PlayerSelectListener;
import app.listeners.PlayerTask;
import app.listeners.UiUpdateTask;
import app.listeners.ImportResultTask2;
import app.listeners.FrameDrawTask;
import app.listeners.TrackSelectListener;
import app.listeners.NoticeTask;

import app.config.Channel;
import app.config.ChannelCategory;

import media.PermissionUtils;

import rtsp.RtspSession;

import app.util2.ImageLoader;
import app.util2.PlayLog;
import app.util2.ToastUtil;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class PlayerActivity extends Activity implements RemotePlayer, RemoteKeyHandler, ChannelListener, AuthListener, SettingsListener {
    public TextView subtitleBadge;
    /**
     * Base URL for RTSP timeshift. seekByMs copies currentUrl into it on entering timeshift, and
     * playCurrent, handleBack and cancelTimeshift clear it.
     */
    public String timeshiftUrl;
    public TextView fpsBadge;
    /**
     * Id of the last catalog channel played before a push took over; the synthetic id -90001 is
     * not stored. returnToLive uses it to go back, and a value of 0 or the current id makes back
     * fall through to the exit prompt.
     */
    public long lastChannelId;
    public TextView audioChannelsBadge;

    /** Non-push last channel index for home baseline (TV channel), if known. */
    public int lastChannelIndex;
    public TextView rateBadge;
    /**
     * Set by startLoading and by the replay after resume, cleared by stopLoading.
     */
    public boolean loadingActive;
    public boolean bufferingShown;
    /**
     * Holds TrafficStats total received bytes, with trafficTimeMs holding the wall-clock time,
     * both captured each time setBuffering shows the overlay.
     */
    public long trafficBaseline;
    public long trafficTimeMs;
    /**
     * Remembered badge states. updateResolutionBadges uses them until trackInfoKnown is set, and
     * every new play clears all three.
     */
    public boolean hasMultiAudio;
    public boolean hasEmbeddedSubs;
    /**
     * Programme progress from 0 to 100, shown in the live EPG bar; updateSeekProgress also writes
     * the VOD value into it.
     */
    public int progressPercent;
    public boolean trackInfoKnown;
    /**
     * Position of the playing channel inside ChannelCatalog's current category, read back from the
     * catalog after each move.
     */
    public int channelIndex;
    public ProgressBar epgProgress;
    public TextView epgProgressPercent;
    public String currentUrl;
    public ProgressBar vodBar;
    public Channel currentChannel;
    public View videoSeek;
    public SeekBar videoSeekBar;
    /**
     * elapsedRealtime of the previous back press, for the two-second exit window in
     * handleBackPress.
     */
    public long lastBackMs;
    public TextView videoSeekTitle;
    /**
     * Set by onStop so that resumeInternal replays the channel when the activity returns;
     * handleBackPress clears it before exiting.
     */
    public boolean resumeFromBackground;
    public TextView videoSeekTip;
    public boolean foregroundActive;
    public int focusRetries;
    public View bufferOverlay;
    /**
     * Remote key from a lan_key extra that arrived while the window had no focus;
     * onWindowFocusChanged posts it and resets this to 0.
     */
    public int pendingKeyCode;
    public ImageView bufferRing;
    public TextView subtitleOverlay;
    /**
     * Set once OK has been held on the channel list long enough to toggle a favorite, so the
     * matching ACTION_UP does not also play the row.
     */
    public boolean trackIgnoreUp;
    public ImageView subtitleBitmapOverlay;
    /**
     * True once the current MENU or M press has opened the track dialog, so its ACTION_UP does not
     * also open settings.
     */
    public boolean longPressHandled;
    public ImageView splashOverlay;
    public TextView splashCountdown;
    public LivePlayEngine liveEngine;
    /**
     * While this is true and splashDismissed is false, isSplashBlocking holds and keys and touches
     * go to dismissing the splash.
     */
    public boolean splashActive;
    public Dialog trackDialog;
    public boolean splashDismissed;
    public PlayerListAdapter categoryAdapter;
    public boolean firstFrameShown;
    public PlayerListAdapter channelAdapter;
    /**
     * Makes maybeRevealSplash skip the deadline and first-frame checks; set by a key press or by
     * channels arriving while the fallback splash waits.
     */
    public boolean splashForced;
    public ChannelPlayerView playerSurface;
    /**
     * Set when the intent splash hid the player surface. This lets maybeRevealSplash lift the
     * splash after its deadline without waiting for a first frame.
     */
    public boolean surfaceDeferred;
    public ImageView audioArtwork;
    /**
     * elapsedRealtime at which the intent splash's display budget ends.
     */
    public long splashDeadlineMs;
    public MsPlayer player;
    /**
     * Set by showSplash, the splash used when there are no channels. onChannelsReady clears it and
     * forces the reveal once channels exist.
     */
    public boolean splashWaiting;
    public View sidebar;
    /**
     * One-shot guard for finishSplash.
     */
    public boolean splashFinished;
    public ListView categoryList;
    /**
     * finishSplash does nothing until this is true and splashActive is false.
     */
    public boolean contentReady;
    public ListView channelList;
    /**
     * False from each play start until it is set elsewhere. While it is false the mode badge
     * hides, refreshPushMode and scheduleEpgHide do nothing, and isVodPlayback is false.
     */
    public boolean playbackStarted;
    public TextView channelHeaderName;
    public View volumeOverlay;
    public TextView channelHeaderCount;
    public ProgressBar volumeBar;
    public TextView numberInput;
    public TextView volumeValue;
    public TextView bufferSpeed;
    public TextView volumeLabel;
    public View epgBar;
    public ImageView volumeIcon;
    /**
     * Keeps the EPG bar up, because scheduleEpgHide posts no hide while it is set. hideEpgAndMenus
     * and leaving push mode clear it.
     */
    public boolean epgLocked;
    public TextView modeBadge;
    public View epgRow;
    public AudioManager audioManager;
    public TextView epgNum;
    public TextView epgName;
    public GestureDetector gestureDetector;
    public TextView epgCategory;
    /**
     * Current touch gesture. onTouchEvent treats 3 as a seek drag and resets the value to 0 on
     * release.
     */
    public int gestureMode;
    public TextView epgProgram;
    public float gestureStartValue;
    public SimpleDateFormat clockFormat;
    public TextView epgNext;
    /**
     * Limits startRescan to one background thread per activity instance.
     */
    public boolean rescanStarted;
    public TextView clockText;
    /**
     * Set only when gestures are supported: 48 dp in pixels, for example 144 px at density 3.
     */
    public int edgeSizePx;
    public TextView sourceBadge;
    /**
     * A thirtieth of the screen height, at least 1 px; a 1080 px tall screen gives 36.
     */
    public int swipeStepPx;
    public TextView resolutionBadge;
    /**
     * True while the current stream is classified as non-live by PushMediaKind; it routes D-pad
     * and OK keys to the VOD controls. playPushUrl seeds it from the lan_vod flag, and
     * refreshPushMode corrects it once playback starts.
     */
    public boolean pushMode;
    public TextView codecBadge;
    public String pushUrl;
    public TextView audioCodecBadge;
    /**
     * True while an RTSP timeshift URL plays in place of live. updateModeBadge shows Timeshift for
     * it ahead of any classification.
     */
    public boolean replaying;
    public TextView multiAudioBadge;
    /**
     * Target time on the server-adjusted wall clock, in ms. 0 means unset, and seekByMs then
     * starts it 15 s behind live.
     */
    public long timeshiftPositionMs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Index 0 is the built-in All category (id 0) and index 1 is Favorites (id -1); user and
     * catalog categories follow, as built by buildCategories.
     */
    public final ArrayList<ChannelCategory> categories = new ArrayList<>();
    /**
     * Last shown resolution, video codec and audio codec texts, which updateResolutionBadges
     * reuses when the player reports nothing.
     */
    public String resolutionLabel = "";
    public String videoCodecLabel = "";
    public String audioCodecLabel = "";
    /**
     * Pending VOD seek target; -1 means none, so the next seekBy starts from the player position.
     */
    public long seekPositionMs = -1L;
    /**
     * Stream volume saved before a mute, -1 until the first mute. Unmute restores it, or 1 if it
     * is not positive.
     */
    public int savedVolume = -1;
    public float gestureLastValue = -1.0F;
    public String nextProgramName = "";
    /**
     * -1 means no category has been picked yet.
     */
    public int selectedCategoryIndex = -1;
    public String nowPlayingName = "";
    /**
     * Each timer is one fixed PlayerTask instance, so removeCallbacks with the same object cancels
     * its pending post.
     */
    public final PlayerTask resumeTask = new PlayerTask(this, 7);
    public final PlayerTask keyLongPressTask = new PlayerTask(this, 8);
    public final PlayerTask sidebarEnterTask = new PlayerTask(this, 15);
    public final StringBuilder numberBuffer = new StringBuilder();
    public final PlayerTask numberInputTask = new PlayerTask(this, 17);
    public final PlayerTask epgHideTask = new PlayerTask(this, 18);
    public final PlayerTask playStallTask = new PlayerTask(this, 19);
    public final PlayerTask bufferHideTask = new PlayerTask(this, 20);
    public final PlayerTask loadingProgressTask = new PlayerTask(this, 21);
    public final PlayerTask volumeHideTask = new PlayerTask(this, 22);
    public final PlayerTask sidebarIdleTask = new PlayerTask(this, 0);
    public final PlayerTask startupTask = new PlayerTask(this, 1);
    public final PlayerTask seekRepeatTask = new PlayerTask(this, 2);
    public final PlayerTask seekHideTask = new PlayerTask(this, 3);
    public final PlayerTask timeshiftTickTask = new PlayerTask(this, 4);
    public final PlayerTask timeshiftHideTask = new PlayerTask(this, 5);
    public final PlayerTask splashShowTask = new PlayerTask(this, 9);
    public final PlayerTask splashRevealTask = new PlayerTask(this, 10);
    public final PlayerTask splashTimeoutTask = new PlayerTask(this, 11);

    /**
     * Formats milliseconds as H:MM:SS, or MM:SS under an hour. 3725000 ms gives "1:02:05", 65000
     * gives "01:05", and negative values give "00:00".
     */
    public static String formatTime(long ms) {
        int totalSec = (int) (ms / 1000L);
        if (totalSec < 0) totalSec = 0;
        int h = totalSec / 3600;
        int m = (totalSec % 3600) / 60;
        int s = totalSec % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Builds a display name for an audio or subtitle track. The language code is trimmed,
     * lower-cased and matched by prefix in the order shown, so "eng" and "en-us" both give
     * English; codes that match nothing are shown as written. An empty code, "und" or "unknown"
     * falls back to "Audio N" or "Subtitle N" with the 1-based ordinal. A non-empty info string is
     * appended in brackets, as in "English (5.1)". The track's info must not be null.
     */
    public static String trackLabel(PlayerTrack t, int ordinal, boolean subtitle) {
        String label = "";
        if (t.language != null) {
            String code = t.language.trim().toLowerCase(Locale.US);
            if (!code.isEmpty() && !"und".equals(code) && !"unknown".equals(code)) {
                // The Chinese names are used only when the app language is exactly "zh-CN"; any
                // other setting gets the English names.
                boolean cn = "zh-CN".equals(AppUtils.language);
                if (code.startsWith("zh") || code.startsWith("chi") || code.startsWith("zho")
                        || code.startsWith("yue") || code.startsWith("can")) {
                    label = cn ? "\u4e2d\u6587" : "Chinese";
                } else if (code.startsWith("en") || code.startsWith("eng")) {
                    label = cn ? "\u82f1\u8bed" : "English";
                } else if (code.startsWith("ja") || code.startsWith("jpn")) {
                    label = cn ? "\u65e5\u8bed" : "Japanese";
                } else if (code.startsWith("ko") || code.startsWith("kor")) {
                    label = cn ? "\u97e9\u8bed" : "Korean";
                } else if (code.startsWith("fr") || code.startsWith("fra") || code.startsWith("fre")) {
                    label = cn ? "\u6cd5\u8bed" : "French";
                } else if (code.startsWith("de") || code.startsWith("ger") || code.startsWith("deu")) {
                    label = cn ? "\u5fb7\u8bed" : "German";
                } else if (code.startsWith("es") || code.startsWith("spa")) {
                    label = cn ? "\u897f\u73ed\u7259\u8bed" : "Spanish";
                } else if (code.startsWith("ru") || code.startsWith("rus")) {
                    label = cn ? "\u4fc4\u8bed" : "Russian";
                } else if (code.startsWith("ar") || code.startsWith("ara")) {
                    label = cn ? "\u963f\u62c9\u4f2f\u8bed" : "Arabic";
                } else {
                    label = t.language.trim();
                }
            }
        }
        if (label.isEmpty()) {
            label = subtitle
                    ? AppUtils.localize("track.subN", "Subtitle ", "\u5b57\u5e55 ") + ordinal
                    : AppUtils.localize("track.audN", "Audio ", "\u97f3\u8f68 ") + ordinal;
        }
        if (!t.info.isEmpty()) {
            label = label + " (" + t.info + ")";
        }
        return label;
    }

    /**
     * Adds the track's position to trackLabel's name through a localized format, for example
     * "English (2/3)" for the second of three tracks.
     */
    public static String trackOrdinalLabel(PlayerTrack t, int ordinal, int total, boolean subtitle) {
        return AppUtils.localizeFormat("track.ordOf", "%1$s (%2$d/%3$d)",
                "%1$s\uff08%2$d/%3$d\uff09", trackLabel(t, ordinal, subtitle), ordinal, total);
    }

    /** True when the channel is missing or one of its sources uses the mshd scheme. */
    public static boolean needsMshdSession(Channel channel) {
        if (channel != null) {
            ArrayList urls = channel.urls;
            if (urls != null) {
                for (String url : (ArrayList<String>) urls) {
                    if (url != null && (url.startsWith("mshd://") || url.startsWith("mshds://"))) {
                        return true;
                    }
                }
                return false;
            }
        }
        // Reached with a null channel or a null urls list; both are treated as needing the
        // session.
        return true;
    }

    /**
     * Applies a choice from the subtitle picker, where 0 is Off and n from 1 up maps to
     * tracks.get(n - 1). Off selects track -1 and stores "off". A track stores its trimmed
     * language, or an empty string if it has none, as subtitle_pref in ms_cfg.
     * AppUtils.applyTrackSelection runs after every stored choice.
     */
    public static void applySubtitleChoice(PlayerActivity activity, List tracks, int which) {
        MsPlayer player = activity.player;
        if (player != null) {
            SharedPreferences.Editor editor;
            String pref;
            if (which == 0) {
                player.selectSubtitleTrack(-1);
                editor = activity.getSharedPreferences("ms_cfg", MODE_PRIVATE).edit();
                pref = "off";
            } else {
                // With 3 tracks, a choice of 4 or a null list lands here and nothing is selected
                // or stored.
                if (tracks == null || which <= 0 || which > tracks.size()) {
                    return;
                }
                PlayerTrack selected = (PlayerTrack) tracks.get(which - 1);
                activity.player.selectSubtitleTrack(selected.index);
                String language;
                if (selected.language.isEmpty()) {
                    language = "";
                } else {
                    language = selected.language;
                }
                editor = activity.getSharedPreferences("ms_cfg", MODE_PRIVATE).edit();
                pref = language == null ? "auto" : language.trim();
            }
            editor.putString("subtitle_pref", pref).apply();
            AppUtils.applyTrackSelection();
        }
    }

    /**
     * Reclassifies the stream once playback has started. The inputs are currentUrl (or pushUrl if
     * that is empty), the player's live-window flag and duration, and the channel's vod: prefix. A
     * live result records the channel as the return target for returnToLive. pushMode then follows
     * the result. On a change, the synthetic channel is renamed, a visible EPG bar is redrawn, and
     * a return to live hides the seek panel and unlocks the bar. The VOD bar and mode badge are
     * refreshed either way.
     */
    public static void refreshPushMode(PlayerActivity activity) {
        if (activity.currentChannel == null || activity.player == null || !activity.playbackStarted) return;
        String url = activity.currentUrl;
        int mediaKind = PushMediaKind.classify(url == null || url.length() == 0 ? activity.pushUrl : url,
                activity.player.isLiveWindow(), activity.player.durationMs(), activity.isVodUrl());
        // -90001 marks the synthetic channel created for pushed URLs
        if (mediaKind == PushMediaKind.NONE) {
            long id = activity.currentChannel.channelId;
            if (id != -90001L) {
                activity.lastChannelId = id;
                activity.lastChannelIndex = activity.channelIndex;
            }
        }
        boolean nextMode = mediaKind != PushMediaKind.NONE;
        if (activity.pushMode != nextMode) {
            activity.pushMode = nextMode;
            Channel channel = activity.currentChannel;
            // Only the synthetic push channel is renamed to match its new mode. englishName is kept
            // equal so both languages show the same name.
            if (channel != null && channel.channelId == -90001L) {
                channel.name = nextMode
                        ? AppUtils.localize("emptyHome.vodPush", "Play test", "\u64ad\u653e\u6d4b\u8bd5")
                        : AppUtils.localize("emptyHome.livePush", "Push play", "\u63a8\u9001\u64ad\u653e");
                activity.currentChannel.englishName = activity.currentChannel.name;
            }
            if (activity.currentChannel != null && activity.epgBar != null
                    && activity.epgBar.getVisibility() == View.VISIBLE) {
                activity.showEpg(activity.currentChannel);
            }
            if (!nextMode) {
                activity.hideVideoSeek();
                activity.epgLocked = false;
            }
        }
        activity.updateVodBar();
        activity.updateModeBadge();
    }

    /**
     * Shows or hides a badge and reports whether anything changed. Showing an already visible
     * badge with equal text, or hiding one that is already hidden, does nothing and returns false.
     * text must be non-null when visible is true.
     */
    public static boolean setBadge(TextView view, boolean visible, String text) {
        if (view == null) return false;
        int target = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() == target && (!visible || text.contentEquals(view.getText()))) {
            return false;
        }
        if (visible) {
            view.setText(text);
        }
        view.setVisibility(target);
        return true;
    }

    /**
     * Null or empty text hides the view; any other text goes to setTextVisible. Returns true only
     * when the view changed.
     */
    public static boolean setTextOrHide(TextView view, String text) {
        if (view == null) return false;
        if (text == null || text.length() == 0) {
            if (view.getVisibility() == View.GONE) return false;
            view.setVisibility(View.GONE);
            return true;
        }
        return setTextVisible(view, text);
    }

    /**
     * Null or empty text returns false and leaves the view as it is, which is why setTextOrHide
     * handles hiding before calling this.
     */
    public static boolean setTextVisible(TextView view, String text) {
        if (view == null || text == null || text.length() == 0) return false;
        if (view.getVisibility() == View.VISIBLE && text.contentEquals(view.getText())) {
            return false;
        }
        view.setText(text);
        view.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Uses ChannelCatalog.totalCount, unlike the count() calls used elsewhere in this class.
     */
    public static boolean noChannels() {
        return ChannelCatalog.totalCount() <= 0;
    }

    /**
     * Returns 0 for a null list, a negative position or a row that is not a Channel; callers treat
     * 0 or below as no id.
     */
    public static long channelIdAt(AdapterView list, int position) {
        if (list != null && position >= 0) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof Channel) {
                return ((Channel) item).channelId;
            }
        }
        return 0L;
    }

    /**
     * Exits on a second back press within 2000 ms and otherwise shows a hint toast. Example: a
     * press at 10000 ms stores the time. A press at 11500 ms is 1500 ms later, so the player stops
     * and finishAffinity runs. A press at 12500 ms would instead restart the window.
     */
    public final void handleBackPress() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastBackMs < 2000L) {
            resumeFromBackground = false;
            // Stop errors are swallowed so a failing player does not block the exit.
            try {
                if (player != null) player.stop();
            } catch (Throwable ignored) {
            }
            finishAffinity();
            return;
        }
        lastBackMs = now;
        ToastUtil.showToast(this,
                AppUtils.localize("settings.exitBackHint", "Press back again to exit", "\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u952e\u9000\u51fa\u5e94\u7528"));
    }

    /**
     * Closes the topmost open layer and returns true. The order tried is: track dialog, timeshift
     * controls or replay, VOD seek panel, app menu, app dialog, sidebar, EPG bar, number entry,
     * volume overlay. False means nothing was open, and the caller chooses between returnToLive
     * and the exit prompt.
     */
    public final boolean handleBack() {
        if (isTrackDialogShowing()) {
            try {
                trackDialog.dismiss();
            } catch (Throwable ignored) {
            }
            trackDialog = null;
            return true;
        }
        // Leaving timeshift: if a replay was running, live playback restarts through replayCurrent
        // with the loading state shown; if only the panel was open, closing it is enough.
        if (isControlsVisible() || replaying) {
            hideSeekBar();
            boolean wasReplaying = replaying;
            replaying = false;
            timeshiftPositionMs = 0L;
            timeshiftUrl = null;
            updateModeBadge();
            if (wasReplaying && liveEngine != null) {
                startLoading();
                liveEngine.replayCurrent();
            }
            return true;
        }
        if (isSeekVisible()) {
            hideVideoSeek();
            return true;
        }
        if (AppUtils.isMenuShowing()) {
            AppUtils.dismissMenu();
            return true;
        }
        if (AppUtils.isDialogShowing()) {
            AppUtils.dismissDialog(this);
            return true;
        }
        if (isSidebarShown()) {
            hideSidebar();
            return true;
        }
        if (epgBar != null && epgBar.getVisibility() == View.VISIBLE) {
            // In push mode a visible EPG bar does not absorb back, so handleKeyDown goes on to
            // returnToLive.
            if (pushMode) return false;
            hideEpgAndMenus();
            return true;
        }
        if (numberInput != null && numberInput.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(numberInputTask);
            numberBuffer.setLength(0);
            numberInput.setVisibility(View.GONE);
            return true;
        }
        if (volumeOverlay != null && volumeOverlay.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(volumeHideTask);
            volumeOverlay.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * The seek panel is shared. Outside push mode it holds the timeshift controls; in push mode it
     * is the VOD seek panel, which this method does not count.
     */
    public final boolean isControlsVisible() {
        return !pushMode && videoSeek != null
                && videoSeek.getVisibility() == View.VISIBLE;
    }

    /**
     * Handles keys that act during push playback and returns true when it consumes one. During
     * VOD, OK and Enter toggle pause. The returned state is read as playing: a pause shows and
     * locks the EPG bar, and a resume unlocks it and restarts its hide timer. Left and right step
     * the VOD seek, back returns to live, and the volume keys change the music stream. MENU,
     * SETTINGS and M outside a text field are re-sent as a down/up pair so dispatchKeyEvent's menu
     * handling applies. All other keys return false.
     */
    public final boolean handleMediaKey(int code) {
        if (code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER) {
            if (!isVodPlayback()) return false;
            boolean playing = player != null && player.togglePause();
            updateVodBar();
            if (!playing) {
                hideVideoSeek();
                epgLocked = true;
                if (currentChannel != null) showEpg(currentChannel);
            } else {
                epgLocked = false;
                scheduleEpgHide();
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (!isVodPlayback()) return false;
            seekBy(0);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (!isVodPlayback()) return false;
            seekBy(1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_BACK) {
            returnToLive();
            return true;
        }
        if (code == KeyEvent.KEYCODE_VOLUME_UP) {
            adjustVolume(1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_VOLUME_DOWN) {
            adjustVolume(-1);
            return true;
        }
        View focus = getCurrentFocus();
        if (code != KeyEvent.KEYCODE_MENU
                && code != KeyEvent.KEYCODE_SETTINGS
                && (code != KeyEvent.KEYCODE_M || focus instanceof EditText)) {
            return false;
        }
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return true;
    }

    /**
     * Shows the selected category's label and ChannelCatalog.count() in the header. The name is
     * left unchanged when no valid category is selected.
     */
    public final void updateChannelHeader() {
        if (channelHeaderName == null || channelHeaderCount == null) return;
        if (selectedCategoryIndex >= 0 && selectedCategoryIndex < categories.size()) {
            channelHeaderName.setText(AppUtils.categoryLabel(categories.get(selectedCategoryIndex)));
        }
        String fmt = AppUtils.localize("channelList.channelCount", "%d channels", "\u5171 %d \u4e2a\u9891\u9053");
        channelHeaderCount.setText(String.format(
                Locale.getDefault(), fmt, ChannelCatalog.count()));
    }

    /**
     * Closes the sidebar at once without animation and cancels the idle and enter tasks. Its
     * translation and alpha are reset so the next opening starts from a clean state. Focus returns
     * to the player surface, and the EPG bar is redrawn for the playing channel unless a dialog is
     * up.
     */
    public final void hideSidebar() {
        handler.removeCallbacks(sidebarIdleTask);
        cancelSidebarEnter();
        handler.removeCallbacks(sidebarIdleTask);
        if (sidebar != null) {
            sidebar.setVisibility(View.GONE);
            sidebar.setTranslationX(0);
            sidebar.setAlpha(1f);
        }
        if (playerSurface != null) {
            playerSurface.requestFocus();
        }
        if (!isSidebarShown() && !AppUtils.isDialogShowing() && currentChannel != null) {
            showEpg(currentChannel);
        }
    }

    /**
     * The formatter is created on first use with the default locale and a fixed 24-hour pattern.
     */
    public final void updateClock() {
        if (clockText == null) return;
        if (clockFormat == null) {
            clockFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        }
        clockText.setText(clockFormat.format(new Date()));
    }

    /**
     * Cancels the timeshift tick and hide tasks. The panel itself is hidden only outside push
     * mode, since in push mode it belongs to the VOD seek.
     */
    public final void hideSeekBar() {
        handler.removeCallbacks(timeshiftTickTask);
        handler.removeCallbacks(timeshiftHideTask);
        if (!pushMode && videoSeek != null && videoSeek.getVisibility() != View.GONE) {
            videoSeek.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the corner badge. A running timeshift wins and shows Timeshift. Otherwise nothing
     * shows until playback has started with a channel and a player. The stream is then classified,
     * and catch-up, timeshift, video and on-demand each get their own text and background; a live
     * result hides the badge. The volume and number overlays are raised afterwards so they stay
     * above it.
     */
    public final void updateModeBadge() {
        if (modeBadge == null) return;
        if (replaying && playbackStarted) {
            modeBadge.setBackgroundResource(R.drawable.bg_mode_shift);
            modeBadge.setText(AppUtils.localize("player.modeShift", "Timeshift", "\u65f6\u79fb"));
            modeBadge.setVisibility(View.VISIBLE);
            modeBadge.bringToFront();
            if (volumeOverlay != null) volumeOverlay.bringToFront();
            if (numberInput != null) numberInput.bringToFront();
            return;
        }
        if (!playbackStarted || currentChannel == null || player == null) {
            modeBadge.setVisibility(View.GONE);
            return;
        }
        String playUrl = currentUrl != null && currentUrl.length() > 0 ? currentUrl : pushUrl;
        int kind = PushMediaKind.classify(playUrl, player.isLiveWindow(), player.durationMs(), isVodUrl());
        String text;
        int bg;
        switch (kind) {
            case PushMediaKind.CATCHUP:
                text = AppUtils.localize("player.modeCatchup", "Catch-up", "\u56de\u770b");
                bg = R.drawable.bg_mode_catchup;
                break;
            case PushMediaKind.SHIFT:
                text = AppUtils.localize("player.modeShift", "Timeshift", "\u65f6\u79fb");
                bg = R.drawable.bg_mode_shift;
                break;
            case PushMediaKind.VIDEO:
                text = AppUtils.localize("player.modeVideo", "Video", "\u89c6\u9891");
                bg = R.drawable.bg_mode_video;
                break;
            case PushMediaKind.VOD:
                text = AppUtils.localize("player.modeVod", "On-demand", "\u70b9\u64ad");
                bg = R.drawable.bg_mode_vod;
                break;
            default:
                modeBadge.setVisibility(View.GONE);
                return;
        }
        modeBadge.setBackgroundResource(bg);
        modeBadge.setText(text);
        modeBadge.setVisibility(View.VISIBLE);
        modeBadge.bringToFront();
        if (volumeOverlay != null) volumeOverlay.bringToFront();
        if (numberInput != null) numberInput.bringToFront();
    }

    /**
     * Drops the pending seek target and its repeat and hide tasks, so the next seekBy starts again
     * from the player position.
     */
    public final void hideVideoSeek() {
        seekPositionMs = -1L;
        handler.removeCallbacks(seekRepeatTask);
        handler.removeCallbacks(seekHideTask);
        if (videoSeek != null && videoSeek.getVisibility() != View.GONE) {
            videoSeek.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the seek panel, but only while it is visible. Progress is per mille of the duration
     * and uses the pending target if there is one: a target of 30000 ms in a 120000 ms stream
     * gives 250. The tip shows position/duration and the title shows the stream kind. Unlike the
     * badge, a live result falls into On-demand here.
     */
    public final void updateSeekLabels() {
        if (!isSeekVisible()) return;
        if (player == null) return;
        long dur = player.durationMs();
        long pos = seekPositionMs >= 0L ? seekPositionMs : player.positionMs();
        if (videoSeekBar != null) {
            if (dur > 0L) {
                int prog = (int) (1000L * pos / dur);
                if (prog < 0) prog = 0;
                if (prog > 1000) prog = 1000;
                videoSeekBar.setProgress(prog);
            } else {
                videoSeekBar.setProgress(0);
            }
        }
        if (videoSeekTip != null) {
            videoSeekTip.setText(formatTime(pos) + "/" + formatTime(dur));
        }
        if (videoSeekTitle != null) {
            String playUrl = currentUrl != null && currentUrl.length() > 0 ? currentUrl : pushUrl;
            long duration = player != null ? player.durationMs() : 0;
            int kind = PushMediaKind.classify(playUrl, player != null && player.isLiveWindow(),
                    duration, isVodUrl());
            String modeText;
            switch (kind) {
                case PushMediaKind.CATCHUP:
                    modeText = AppUtils.localize("player.modeCatchup", "Catch-up", "\u56de\u770b");
                    break;
                case PushMediaKind.SHIFT:
                    modeText = AppUtils.localize("player.modeShift", "Timeshift", "\u65f6\u79fb");
                    break;
                case PushMediaKind.VIDEO:
                    modeText = AppUtils.localize("player.modeVideo", "Video", "\u89c6\u9891");
                    break;
                default:
                    modeText = AppUtils.localize("player.modeVod", "On-demand", "\u70b9\u64ad");
                    break;
            }
            videoSeekTitle.setText(modeText);
        }
    }

    /**
     * Brings up the splash used when there are no channels. The image is reloaded only when the
     * overlay is not already showing one, first from the stored splash URL and otherwise from the
     * bundled default. The method also hides the player surface, clears the click handler and
     * cancels any pending intent-splash tasks. It sets no deadline of its own.
     */
    public final void showSplash() {
        if (splashOverlay == null) return;
        splashWaiting = true;
        splashDismissed = false;
        splashActive = true;
        if (splashCountdown != null) splashCountdown.setVisibility(View.GONE);
        if (playerSurface != null && playerSurface.getVisibility() == View.VISIBLE) {
            playerSurface.setVisibility(View.INVISIBLE);
        }
        if (splashOverlay.getDrawable() == null
                || splashOverlay.getVisibility() != View.VISIBLE
                || !(splashOverlay.getAlpha() > 0.05f)) {
            String url = AppUtils.readSplashUrl(this);
            if (url.isEmpty() || !ImageLoader.loadCached(splashOverlay, url)) {
                splashOverlay.setImageResource(R.drawable.splash_default);
            }
        }
        splashOverlay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        splashOverlay.animate().cancel();
        splashOverlay.setAlpha(1f);
        splashOverlay.setVisibility(View.VISIBLE);
        splashOverlay.setOnClickListener(null);
        handler.removeCallbacks(splashShowTask);
        handler.removeCallbacks(splashRevealTask);
        handler.removeCallbacks(splashTimeoutTask);
    }

    /**
     * Outside VOD the thin bar is hidden and reset to zero; during VOD updateSeekProgress redraws
     * it.
     */
    public final void updateVodBar() {
        if (!isVodPlayback()) {
            if (vodBar != null) {
                vodBar.setVisibility(View.GONE);
                vodBar.setProgress(0);
            }
            return;
        }
        updateSeekProgress();
    }

    /**
     * Lifts the splash when allowed; with no channels, the no-channel splash is shown instead.
     * Unless the reveal is forced, the budget must be spent, and either a first frame has been
     * shown or the surface was deferred. Example: a 3000 ms budget set at 1000 ms gives a deadline
     * of 4000. A call at 3500 returns, and one at 4200 with surfaceDeferred set proceeds. The
     * surface is then made visible and the overlay fades out over 280 ms, with a PlayerTask as the
     * end action.
     */
    public final void maybeRevealSplash() {
        if (!isSplashBlocking()) return;
        if (noChannels()) {
            showSplash();
            return;
        }
        boolean overBudget = SystemClock.elapsedRealtime() >= splashDeadlineMs;
        if (!splashForced) {
            if (!overBudget) return;
            if (!firstFrameShown && !surfaceDeferred) return;
        }
        splashDismissed = true;
        handler.removeCallbacks(splashShowTask);
        handler.removeCallbacks(splashRevealTask);
        handler.removeCallbacks(splashTimeoutTask);
        if (splashCountdown != null) splashCountdown.setVisibility(View.GONE);
        if (playerSurface != null && playerSurface.getVisibility() != View.VISIBLE) {
            playerSurface.setVisibility(View.VISIBLE);
            PlayLog.info("splash reveal player surface");
        }
        // Without an overlay there is nothing to fade, so the splash is closed out directly.
        if (splashOverlay == null) {
            splashActive = false;
            finishSplash();
            return;
        }
        splashOverlay.animate()
                .alpha(0f)
                .setDuration(280L)
                .withEndAction(new PlayerTask(this, 12))
                .start();
        PlayLog.info("splash overlay dismissed firstFrame=" + firstFrameShown + " forced=" + splashForced);
    }

    public final boolean isSeekVisible() {
        return videoSeek != null && videoSeek.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs at most once, and only after content is ready and no splash is active; the work itself
     * is posted to the handler.
     */
    public final void finishSplash() {
        if (splashFinished || isFinishing() || !contentReady || splashActive) return;
        splashFinished = true;
        handler.post(new PlayerTask(this, 13));
    }

    /**
     * VOD means push mode with playback started and a player whose stream is not a live window.
     */
    public final boolean isVodPlayback() {
        return pushMode && playbackStarted && player != null && !player.isLiveWindow();
    }

    /**
     * Called when the channel set may have changed. If there are channels, a waiting no-channel
     * splash is forced to lift. If there are none, playback of the synthetic push channel is left
     * alone; otherwise the splash and AppUtils.showFallback appear.
     */
    public final void onChannelsReady() {
        if (!noChannels()) {
            if (splashWaiting) {
                splashWaiting = false;
                splashForced = true;
                maybeRevealSplash();
            }
            return;
        }
        Channel cur = currentChannel;
        if (cur != null && cur.channelId == -90001L) return;
        showSplash();
        AppUtils.showFallback(this);
    }

    /**
     * Wraps focus around the ends of the channel list while the list has focus. Inside the list it
     * returns false and ListView moves normally. Example with 10 rows: down on row 9 gives 10,
     * which is past the end, so row 0 is checked; up on row 0 gives -1, so row 9 is checked. Lists
     * with 0 or 1 rows do not wrap.
     */
    public final boolean moveChannelFocus(int direction) {
        if (channelList == null || !channelList.hasFocus()) return false;
        int count = channelAdapter != null ? channelAdapter.getCount() : 0;
        if (count <= 1) return false;
        int pos = channelList.getSelectedItemPosition();
        if (pos < 0) pos = channelList.getCheckedItemPosition();
        if (pos < 0) pos = 0;
        // only wrap around at the ends; elsewhere the list moves on its own
        if (direction < 0 && pos > 0) return false;
        if (direction > 0 && pos < count - 1) return false;
        int next = pos + direction;
        int target = 0;
        if (next < 0) target = count - 1;
        else if (next < count) target = next;
        channelList.setItemChecked(target, true);
        channelList.setSelection(target);
        return true;
    }

    /**
     * Zaps within the catalog's current category. Forward moves the shared cursor under
     * ChannelCatalog.lock, jumping from the last row to the first; backward uses movePrevious. An
     * empty catalog or a failed move leaves playback as it is. Otherwise the new position plays as
     * a channel switch.
     */
    public final void switchChannel(int direction) {
        if (direction > 0) {
            synchronized (ChannelCatalog.lock) {
                if (ChannelCatalog.cursor == null || ChannelCatalog.channels.isEmpty()
                        || !(ChannelCatalog.cursor.isLast()
                        ? ChannelCatalog.cursor.moveToFirst() : ChannelCatalog.cursor.moveToNext())) {
                    return;
                }
                ChannelCatalog.position = ChannelCatalog.cursor.getPosition();
            }
        } else if (!ChannelCatalog.movePrevious()) {
            return;
        }
        channelIndex = ChannelCatalog.currentPosition();
        playCurrent(true);
    }

    /**
     * Flips the zap direction when AppUtils reports inverted zapping.
     */
    public final int directionSign(int direction) {
        return AppUtils.isZapInverted(this) ? -direction : direction;
    }

    /**
     * Builds the screen in a fixed order. View lookups come after setContentView. Hook
     * registration, categories and list adapters come before selectCategory(0), which needs them.
     * The player is created only after its surface has been found.
     */
    public final void initViews() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        App app = App.instance;

        setContentView(R.layout.activity_player);
        sidebar = findViewById(R.id.ui_layer);
        categoryList = (ListView) findViewById(R.id.list_category);
        channelList = (ListView) findViewById(R.id.list_channel);
        ListHoverFocusListener hoverFocusListener = new ListHoverFocusListener();
        if (categoryList != null) categoryList.setOnHoverListener(hoverFocusListener);
        if (channelList != null) channelList.setOnHoverListener(hoverFocusListener);
        channelHeaderName = (TextView) findViewById(R.id.channel_header_name);
        channelHeaderCount = (TextView) findViewById(R.id.channel_header_count);
        numberInput = (TextView) findViewById(R.id.num_input);
        bufferSpeed = (TextView) findViewById(R.id.buffer_speed);
        epgBar = findViewById(R.id.epg_bar);
        epgRow = findViewById(R.id.epg_prog_row);
        epgNum = (TextView) findViewById(R.id.epg_num);
        epgName = (TextView) findViewById(R.id.epg_name);
        epgCategory = (TextView) findViewById(R.id.epg_cat);
        epgProgram = (TextView) findViewById(R.id.epg_program);
        epgNext = (TextView) findViewById(R.id.epg_next);
        clockText = (TextView) findViewById(R.id.epg_datetime);
        findViewById(R.id.epg_tech);
        sourceBadge = (TextView) findViewById(R.id.epg_badge_src);
        resolutionBadge = (TextView) findViewById(R.id.epg_badge_res);
        codecBadge = (TextView) findViewById(R.id.epg_badge_codec);
        audioCodecBadge = (TextView) findViewById(R.id.epg_badge_acodec);
        multiAudioBadge = (TextView) findViewById(R.id.epg_badge_audio);
        subtitleBadge = (TextView) findViewById(R.id.epg_badge_sub);
        fpsBadge = (TextView) findViewById(R.id.epg_badge_fps);
        audioChannelsBadge = (TextView) findViewById(R.id.epg_badge_ach);
        rateBadge = (TextView) findViewById(R.id.epg_badge_rate);
        epgProgress = (ProgressBar) findViewById(R.id.epg_progress);
        epgProgressPercent = (TextView) findViewById(R.id.epg_progress_pct);
        bufferOverlay = findViewById(R.id.buffer_overlay);
        bufferRing = (ImageView) findViewById(R.id.buffer_ring);
        subtitleOverlay = (TextView) findViewById(R.id.subtitle_overlay);
        subtitleBitmapOverlay = (ImageView) findViewById(R.id.subtitle_bitmap_overlay);
        splashOverlay = (ImageView) findViewById(R.id.splash_overlay);
        splashCountdown = (TextView) findViewById(R.id.splash_overlay_count);
        volumeOverlay = findViewById(R.id.volume_overlay);
        volumeBar = (ProgressBar) findViewById(R.id.volume_bar);
        volumeValue = (TextView) findViewById(R.id.volume_value);
        volumeLabel = (TextView) findViewById(R.id.volume_label);
        volumeIcon = (ImageView) findViewById(R.id.volume_icon);
        modeBadge = (TextView) findViewById(R.id.mode_badge);
        vodBar = (ProgressBar) findViewById(R.id.vod_bar);
        videoSeek = findViewById(R.id.video_seek);
        videoSeekBar = (SeekBar) findViewById(R.id.video_seek_bar);
        videoSeekTitle = (TextView) findViewById(R.id.video_seek_title);
        videoSeekTip = (TextView) findViewById(R.id.video_seek_tip);
        if (videoSeekBar != null) {
            videoSeekBar.setFocusable(false);
            videoSeekBar.setClickable(false);
            if (Build.VERSION.SDK_INT >= 21) {
                PlayerUtils.disableSplitTrack(videoSeekBar);
            }
        }
        epgNext.setText(AppUtils.localize("player.epgNextHint", "Next program subject to actual broadcast", "\u4e0b\u4e2a\u8282\u76ee\u4ee5\u64ad\u653e\u5b9e\u9645\u4e3a\u51c6"));

        ActivityTracker.activityRef = new WeakReference<>(this);
        RemoteSession.player = this;
        AuthEvents.listener = this;
        SettingsEvents.listener = this;
        TvList.listener = this;
        PushReceiver.target = this;
        buildCategories(app);

        categoryAdapter = new PlayerListAdapter(this);
        channelAdapter = new PlayerListAdapter(this, null);
        categoryList.setAdapter(categoryAdapter);
        channelList.setAdapter(channelAdapter);
        channelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        categoryList.setOnItemSelectedListener(new PlayerSelectListener(this, 0));
        categoryList.setOnItemClickListener(new PlayerItemClickListener(this, 0));
        categoryList.setOnFocusChangeListener(new PlayerFocusListener(this, 0));
        channelList.setOnFocusChangeListener(new PlayerFocusListener(this, 1));
        channelList.setOnItemSelectedListener(new PlayerSelectListener(this, 1));
        channelList.setOnItemClickListener(new PlayerItemClickListener(this, 1));
        channelList.setOnItemLongClickListener(new PlayerItemLongClickListener(this));
        refreshStaticText();
        // The index from ChannelResumeStore is the default. An "index" extra overrides it, clamped
        // to the catalog: 80 with 50 channels becomes 49, and any value becomes 0 with no
        // channels.
        channelIndex = ChannelResumeStore.resolveIndex(this);
        if (getIntent() != null && getIntent().hasExtra("index")) {
            int index = getIntent().getIntExtra("index", channelIndex);
            int total = ChannelCatalog.count();
            if (total <= 0) index = 0;
            else {
                if (index < 0) index = 0;
                if (index >= total) index = total - 1;
            }
            channelIndex = index;
            ChannelCatalog.setPosition(index);
        }
        selectCategory(0);

        playerSurface = (ChannelPlayerView) findViewById(R.id.player_surface);
        audioArtwork = (ImageView) findViewById(R.id.audio_artwork);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Touch gestures are set up only where AppUtils allows them. Long press is disabled, so
        // the detector does not report long presses.
        if (AppUtils.supportsGestures(this)) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            edgeSizePx = Math.round(dm.density * 48.0F);
            swipeStepPx = Math.max(1, dm.heightPixels / 30);
            gestureDetector = new GestureDetector(this, new PlayerGestureListener(this));
            gestureDetector.setIsLongpressEnabled(false);
        }
        liveEngine = new LivePlayEngine(this, new PlayerHostAdapter(this));
        player = new MsPlayer(playerSurface);
        player.setListener(new PlayerEventListener(this));
        applyLayoutSizing();
        layoutSurface();

        String splashUrl = null;
        String splashBackup = null;
        long splashMs = 0L;
        Intent start = getIntent();
        if (start != null) {
            splashUrl = start.getStringExtra("splash_url");
            splashBackup = start.getStringExtra("splash_backup");
            splashMs = start.getLongExtra("splash_ms", 0L);
        }
        // The intent splash needs a URL, a positive budget and an overlay. The surface is hidden
        // behind it, and cached copies of the main or backup image are tried before a load. Three
        // tasks are posted: show now, reveal after the budget, and a timeout 8000 ms after that; a
        // 2000 ms budget reveals at 2000 and times out at 10000.
        if (splashUrl != null && !splashUrl.isEmpty() && splashMs > 0L && splashOverlay != null) {
            splashActive = true;
            splashDeadlineMs = SystemClock.elapsedRealtime() + splashMs;
            if (playerSurface != null) {
                surfaceDeferred = true;
                playerSurface.setVisibility(View.INVISIBLE);
            }
            splashOverlay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if (!ImageLoader.loadCached(splashOverlay, splashUrl)) {
                if (splashBackup == null || splashBackup.isEmpty()
                        || !ImageLoader.loadCached(splashOverlay, splashBackup)) {
                    ImageLoader.load(splashOverlay, splashUrl, splashBackup);
                }
            }
            splashOverlay.setVisibility(View.VISIBLE);
            splashOverlay.setAlpha(1f);
            splashOverlay.setOnClickListener(new ActionClickListener(2, this));
            if (splashCountdown != null) {
                splashCountdown.setVisibility(View.VISIBLE);
            }
            handler.post(splashShowTask);
            handler.postDelayed(splashRevealTask, splashMs);
            handler.postDelayed(splashTimeoutTask, 8000L + splashMs);
            PlayLog.info("splash overlay shown budget=" + splashMs + "ms (surface deferred)");
        }

        // A channel or URL from the lan_* extras takes priority; the saved channel plays only when
        // neither was started.
        if (!handleIntentExtras(getIntent())) {
            playCurrent(false);
        }

        // After the first play attempt, an empty catalog raises the no-channel splash.
        onChannelsReady();
        handler.post(startupTask);
        PlayerTask populateTask = new PlayerTask(this, 6);
        // The populate task is wrapped in a DeferredRunnable before it is posted to a separate
        // main-looper handler.
        new Handler(Looper.getMainLooper()).post(new DeferredRunnable(1, populateTask));
        PlayLog.info("PlayerActivity start index=" + channelIndex + " channels=" + ChannelCatalog.count());
        // The upgrade check thread starts only when the stored upgrade_check_day differs from
        // AppUtils.today().
        if (!isFinishing() && !AppUtils.today().equals(
                getSharedPreferences("ms_cfg", MODE_PRIVATE).getString("upgrade_check_day", ""))) {
            new Thread(new NoticeTask(this), "ms-upgrade-check").start();
        }
    }

    /**
     * Key handling behind onKeyDown; returns true when a key is consumed. While the splash is
     * active, any key only dismisses it. Digits build a channel number shown in numberInput, and
     * each digit restarts the 2000 ms numberInputTask, so pressing 1 then 2 within that time shows
     * "12". MENU and M are consumed here. MENU with the sidebar shown also toggles the selected
     * favorite.
     */
    public final boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (isSplashBlocking()) {
            dismissSplashNow();
            return true;
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            int digit = keyCode - KeyEvent.KEYCODE_0;
            numberBuffer.append(digit);
            numberInput.setText(numberBuffer.toString());
            numberInput.setVisibility(View.VISIBLE);
            handler.removeCallbacks(numberInputTask);
            handler.postDelayed(numberInputTask, 2000L);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU
                || (keyCode == KeyEvent.KEYCODE_M && !(getCurrentFocus() instanceof EditText))) {
            if (keyCode == KeyEvent.KEYCODE_MENU && isSidebarShown()) {
                toggleFavoriteSelected();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
            hideEpgAndMenus();
            AppUtils.openSettings(this, "settings");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_CAPTIONS) {
            showSubtitleDialog();
            return true;
        }
        // Back closes an open layer first. If nothing was open, push mode returns to the live
        // channel and any other state goes to the exit prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (handleBack()) {
                return true;
            }
            if (pushMode) {
                returnToLive();
                return true;
            }
            handleBackPress();
            return true;
        }
        // While the sidebar is VISIBLE, up and down wrap at the list ends, and left and right move
        // focus between the category and channel lists. OK is swallowed while the sidebar is still
        // animating or the channel list has focus, since dispatchKeyEvent plays the channel on key
        // up.
        if (isSidebarVisible()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (moveChannelFocus(-1)) {
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (moveChannelFocus(1)) {
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (channelList != null
                            && channelList.hasFocus()
                            && categoryList != null) {
                        categoryList.requestFocus();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (categoryList != null
                            && categoryList.hasFocus()
                            && channelList != null) {
                        channelList.requestFocus();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (isSidebarPartial()) {
                        return true;
                    }
                    if (channelList != null && channelList.hasFocus()) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return super.onKeyDown(keyCode, event);
        }
        // The sidebar is INVISIBLE while its enter task is pending, and keys get default handling
        // until it becomes visible.
        if (isSidebarShown()) {
            return super.onKeyDown(keyCode, event);
        }
        // In push mode the media keys get first claim, before zapping.
        if (pushMode && handleMediaKey(keyCode)) {
            return true;
        }
        // Live-view keys. OK opens the channel panel, or the fallback when the catalog is empty.
        // D-pad up and channel down go to the previous channel, D-pad down and channel up to the
        // next, each possibly inverted by directionSign. Right moves timeshift forward 30 s when
        // its controls are open, and otherwise shows and locks the EPG bar. Left moves timeshift
        // back 60 s, which seekByMs ignores for non-RTSP streams.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (isSidebarPartial() || isSidebarFullyVisible()) return true;
                hideEpgAndMenus();
                if (noChannels()) {
                    AppUtils.showFallback(this);
                    return true;
                }
                openChannelPanel();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                switchChannel(directionSign(-1));
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switchChannel(directionSign(1));
                return true;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                switchChannel(directionSign(1));
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                switchChannel(directionSign(-1));
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isControlsVisible()) {
                    seekByMs(30000L);
                } else if (currentChannel != null) {
                    epgLocked = true;
                    showEpg(currentChannel);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                seekByMs(-60000L);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Entry point for keys sent by the remote session; non-positive codes are refused. Mute
     * toggles the music stream: it saves the level when muting and restores it, or 1 if nothing
     * was saved. While an app dialog shows, the key goes to that dialog alone. In push mode with
     * the sidebar hidden, back first closes the seek panel, then the media keys apply. Any other
     * key is replayed as a down/up pair through dispatchKeyEvent, and true is returned whether or
     * not it was used.
     */
    public final boolean onRemoteKey(int keyCode) {
        boolean handled = false;
        if (keyCode <= 0) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            AudioManager am = audioManager;
            if (am != null) {
                int streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (streamVolume > 0) {
                    savedVolume = streamVolume;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                } else {
                    int restore = savedVolume <= 0 ? 1 : savedVolume;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restore, 0);
                }
                showVolumeOverlay();
            }
            return true;
        }
        if (AppUtils.isDialogShowing()) {
            Dialog dialog = AppUtils.dialog;
            if (dialog != null && dialog.isShowing() && keyCode > 0) {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                handled = true;
            }
            return handled;
        }
        if (pushMode && !isSidebarShown()) {
            if (keyCode == KeyEvent.KEYCODE_BACK && isSeekVisible()) {
                hideVideoSeek();
                return true;
            }
            if (handleMediaKey(keyCode)) {
                return true;
            }
        }
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return true;
    }

    /**
     * Plays a URL pushed from outside as a synthetic channel with id -90001. Text without "://",
     * or with no parsable URLs, is ignored. The playing catalog channel is remembered for
     * returnToLive, and pushUrl keeps a display form of the first URL. pushMode starts from the
     * VOD flag until refreshPushMode reclassifies the stream. The per-channel reset matches
     * playCurrent. Then either the access gate stops playback, or an EpgLoadTask built with mode 0
     * runs, after Activation when a source is mshd.
     */
    public final void playPushUrl(String remoteUrl, boolean remoteVod) {
        if (remoteUrl != null && remoteUrl.indexOf("://") >= 0) {
            ArrayList urls = AppUtils.parseUrls(remoteUrl);
            if (urls.isEmpty()) {
                return;
            }
            AppUtils.dismissMenu();
            Channel previous = currentChannel;
            if (previous != null) {
                long id = previous.channelId;
                if (id != -90001L) {
                    lastChannelId = id;
                    lastChannelIndex = channelIndex;
                }
            }
            hideVideoSeek();
            pushUrl = AppUtils.displayUrl((String) urls.get(0));
            pushMode = remoteVod;
            Channel push = new Channel();
            push.channelId = -90001L;
            push.englishName = push.name = AppUtils.localize("emptyHome.livePush", "Push play", "\u63a8\u9001\u64ad\u653e");
            push.level = 0;
            ArrayList pushUrls = push.urls;
            pushUrls.addAll(urls);
            if (pushUrls != null && !pushUrls.isEmpty()) {
                currentChannel = push;
                hideVideoSeek();
                handler.removeCallbacks(playStallTask);
                handler.removeCallbacks(bufferHideTask);
                playbackStarted = false;
                showAudioArtwork(false);
                trackInfoKnown = false;
                hasMultiAudio = false;
                hasEmbeddedSubs = false;
                handler.removeCallbacks(epgHideTask);
                nowPlayingName = "";
                nextProgramName = "";
                progressPercent = 0;
                showSubtitleText(null);
                showSubtitleBitmap(null, null, 0, 0);
                updateModeBadge();
                showEpg(currentChannel);
                fetchEpg(currentChannel);
                if (liveEngine != null) {
                    if (!AppUtils.canPlay(this, currentChannel)) {
                        stopLoading();
                        MsPlayer p = player;
                        if (p != null) {
                            p.stop();
                        }
                        updateResolutionBadges();
                    } else {
                        Channel channel = currentChannel;
                        // Any attempt still held by the engine is cancelled before the new task
                        // runs.
                        liveEngine.cancel();
                        EpgLoadTask task = new EpgLoadTask(this, channel, 0);
                        if (needsMshdSession(channel)) {
                            startLoading();
                            Activation.runOnMain(task);
                        } else {
                            task.run();
                        }
                        updateVodBar();
                    }
                }
            }
            updateVodBar();
            updateModeBadge();
        }
    }

    /**
     * Shared body of onResume. The static hooks are set again because onStop clears most of them,
     * and the task is brought to the front with errors ignored; resumeTask is then posted after
     * 120 ms. After a stop, an empty catalog raises the empty screen, and a non-empty one replays
     * the current channel with the buffering overlay up. A storage rescan is attempted on every
     * resume.
     */
    public final void resumeInternal() {
        foregroundActive = true;
        focusRetries = 0;
        ActivityTracker.activityRef = new WeakReference<>(this);
        RemoteSession.player = this;
        AuthEvents.listener = this;
        SettingsEvents.listener = this;
        TvList.listener = this;
        PushReceiver.target = this;
        refreshLabelsForResume();
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.moveTaskToFront(getTaskId(), 0);
            }
        } catch (Throwable ignored) {
        }
        handler.removeCallbacks(resumeTask);
        handler.postDelayed(resumeTask, 120L);
        if (resumeFromBackground) {
            resumeFromBackground = false;
            if (!isFinishing()) {
                if (ChannelCatalog.count() <= 0) {
                    onChannelsReady();
                } else {
                    PlayLog.info("resume after background \u2014 replay");
                    loadingActive = true;
                    setBuffering(true);
                    playCurrent(false);
                }
            }
        }
        startRescan();
    }

    /**
     * After a settings change, categories are rebuilt, the player gets the new settings and the
     * labels are refreshed. Then either the current channel restarts or the empty screen appears.
     */
    public final void onSettingsApplied() {
        reloadCategories();
        MsPlayer p = player;
        if (p != null) {
            p.applySettings();
        }
        refreshLabelsForResume();
        if (currentChannel != null && ChannelCatalog.count() > 0) {
            playCurrent(false);
        } else {
            onChannelsReady();
        }
    }

    /** Plays the catalog's current channel, or brings up the empty screen without channels. */
    public final void loadAndPlayChannel() {
        if (ChannelCatalog.count() > 0) {
            playCurrent(false);
        } else {
            onChannelsReady();
        }
    }

    /** After a sign-in change, a channel above the account's level stops. */
    public final void stopPlaybackForAuth() {
        if (currentChannel != null && !AppUtils.canPlay(this, currentChannel)) {
            stopLoading();
            if (player != null) player.stop();
        }
    }

    /** First frame: the stream is classified (live or push/VOD) and the EPG bar may auto-hide. */
    public final void onPlaybackStarted() {
        refreshPushMode(this);
        scheduleEpgHide();
    }

    /** The plugin gave no timeshift stream: the panel closes and live playback goes on. */
    public final void cancelTimeshift() {
        hideSeekBar();
        boolean wasReplaying = replaying;
        replaying = false;
        timeshiftPositionMs = 0L;
        timeshiftUrl = null;
        if (wasReplaying && liveEngine != null) {
            liveEngine.replayCurrent();
        } else {
            stopLoading();
        }
    }

    /**
     * Fully in place means alpha of at least 0.95 and a translation within 2 px, so a sidebar
     * mid-animation counts as partial.
     */
    public final boolean isSidebarFullyVisible() {
        if (!isSidebarVisible() || sidebar == null) return false;
        return sidebar.getAlpha() >= 0.95f && Math.abs(sidebar.getTranslationX()) <= 2f;
    }

    public final boolean isSidebarPartial() {
        return isSidebarVisible() && !isSidebarFullyVisible();
    }

    /**
     * Checks for VISIBLE only. isSidebarShown also counts INVISIBLE, the state used while the
     * enter task is pending.
     */
    public final boolean isSidebarVisible() {
        return sidebar != null && sidebar.getVisibility() == View.VISIBLE;
    }

    /**
     * Plays a channel by id. Ids of 0 or below are ignored. If that channel is already playing and
     * the window has focus, only the sidebar closes. The id is looked up in the current category
     * and then in All; if it is still missing, a warning is logged and nothing changes. After
     * playback starts, the category list follows the channel and the sidebar closes.
     */
    public final void playChannelById(long chId) {
        if (chId <= 0L) {
            return;
        }
        Channel cur = currentChannel;
        if (cur != null && cur.channelId == chId) {
            MsPlayer p = player;
            if (p != null && p.isPlaying() && hasWindowFocus()) {
                hideSidebar();
                return;
            }
        }
        if (!ChannelCatalog.findChannel(chId)) {
            ChannelCatalog.selectCategory(0L);
            if (!ChannelCatalog.findChannel(chId)) {
                PlayLog.warn("playByChannelId not found id=" + chId + " cat=" + ChannelCatalog.currentCategoryId()
                        + " count=" + ChannelCatalog.count());
                return;
            }
        }
        channelIndex = ChannelCatalog.currentPosition();
        playCurrent(true);
        selectMatchingCategory();
        hideSidebar();
    }

    /**
     * Starts the catalog's current channel, passing channelSwitch on to the play task. Push and
     * timeshift state is cleared first, so a pushed URL or replay does not outlive a channel
     * change. The channel is read under ChannelCatalog.lock and saved as the resume point unless
     * it is synthetic. Every per-channel display value is reset before the EPG bar is shown and
     * its data fetched. A channel above the account's level stops the player and refreshes the
     * badges; otherwise the engine is cancelled and the task runs.
     */
    public final void playCurrent(boolean channelSwitch) {
        if (ChannelCatalog.count() <= 0) {
            return;
        }
        pushMode = false;
        pushUrl = null;
        handler.removeCallbacks(timeshiftTickTask);
        handler.removeCallbacks(timeshiftHideTask);
        replaying = false;
        timeshiftPositionMs = 0L;
        timeshiftUrl = null;
        hideVideoSeek();
        handler.removeCallbacks(playStallTask);
        handler.removeCallbacks(bufferHideTask);
        Channel next;
        synchronized (ChannelCatalog.lock) {
            next = ChannelCatalog.current();
        }
        currentChannel = next;
        if (next == null) {
            return;
        }
        int index = channelIndex = ChannelCatalog.currentPosition();
        Channel channel = currentChannel;
        long id = channel.channelId;
        if (id != -90001L) {
            ChannelResumeStore.save(this, id, channel.channelCode, index);
        }
        playbackStarted = false;
        showAudioArtwork(false);
        trackInfoKnown = false;
        hasMultiAudio = false;
        hasEmbeddedSubs = false;
        handler.removeCallbacks(epgHideTask);
        nowPlayingName = "";
        nextProgramName = "";
        progressPercent = 0;
        showSubtitleText(null);
        showSubtitleBitmap(null, null, 0, 0);
        updateModeBadge();
        showEpg(currentChannel);
        fetchEpg(currentChannel);
        syncChannelSelection(channelIndex);
        if (!AppUtils.canPlay(this, currentChannel)) {
            PlayLog.warn("play blocked by access gate ch=" + currentChannel.channelCode + " level=" + currentChannel.level);
            stopLoading();
            MsPlayer p = player;
            if (p != null) {
                p.stop();
            }
            updateResolutionBadges();
            updateVodBar();
            return;
        }
        Channel target = currentChannel;
        liveEngine.cancel();
        DeferredPlayTask task = new DeferredPlayTask(this, target, channelSwitch);
        // mshd sources wait for device activation, with the loading state shown meanwhile. Other sources
        // start at once.
        if (needsMshdSession(target)) {
            startLoading();
            Activation.runOnMain(task);
        } else {
            task.run();
        }
        updateVodBar();
    }

    /**
     * Fills the EPG badges and reports whether any of the first six changed. Each value prefers
     * the live player figure, then the last shown one, then a fixed default. So 1280 by 720 shows
     * "1280X720", and an unknown size on the first play shows "1920X1080". Once track info is
     * known, the multi-audio badge needs more than one audio track and the subtitle badge at least
     * one subtitle track; before that, the stored flags decide. The chosen values are stored for
     * next time.
     */
    public final boolean updateResolutionBadges() {
        if (resolutionBadge == null) return false;
        String resRaw = "";
        if (player != null) {
            int w = player.videoWidth();
            int h = player.videoHeight();
            if (w > 0 && h > 0) {
                resRaw = w + "X" + h;
            }
        }
        String vidRaw = player != null ? player.videoCodecLabel() : "";
        String audRaw = player != null ? player.audioCodecLabel() : "";
        String res = resRaw;
        String vid = vidRaw;
        String aud = audRaw;
        if (res.length() == 0) {
            res = resolutionLabel.length() > 0 ? resolutionLabel : "1920X1080";
        }
        if (vid.length() == 0) {
            vid = videoCodecLabel.length() > 0 ? videoCodecLabel : "H264";
        }
        if (aud.length() == 0) {
            aud = audioCodecLabel.length() > 0 ? audioCodecLabel : "AAC";
        }
        String src = sourceBadgeText();
        boolean changed = setTextOrHide(sourceBadge, src);
        changed |= setTextVisible(resolutionBadge, res);
        changed |= setTextVisible(codecBadge, vid);
        changed |= setTextVisible(audioCodecBadge, aud);
        int audioTrackCount = player != null ? player.audioTracks().size() : 0;
        int subtitleTrackCount = player != null ? player.subtitleTracks().size() : 0;
        boolean multiAudio = trackInfoKnown ? audioTrackCount > 1 : hasMultiAudio;
        boolean subtitle = trackInfoKnown ? subtitleTrackCount > 0 : hasEmbeddedSubs;
        changed |= setBadge(multiAudioBadge, multiAudio, AppUtils.localize("player.multiAudioBadge", "Multi-audio", "\u591a\u97f3\u8f68"));
        changed |= setBadge(subtitleBadge, subtitle, AppUtils.localize("player.embeddedSubBadge", "Embedded subs", "\u5185\u5d4c\u5b57\u5e55"));
        updateAudioBadges();
        sourceBadgeText();
        resolutionLabel = res;
        videoCodecLabel = vid;
        audioCodecLabel = aud;
        hasMultiAudio = multiAudio;
        hasEmbeddedSubs = subtitle;
        return changed;
    }

    /**
     * The frame rate shows as "25FPS" and similar, and hides when it is unknown. Channel counts 1,
     * 2, 3, 6 and 8 get named labels, other positive counts show as "4 ch" and similar, and 0
     * falls back to Stereo. The rate badge is hidden.
     */
    public final void updateAudioBadges() {
        if (fpsBadge == null) return;
        int fps = player != null ? player.videoFps() : 0;
        setTextOrHide(fpsBadge, fps > 0 ? fps + "FPS" : "");
        int channels = player != null ? player.audioChannels() : 0;
        String audio = "";
        if (channels > 0) {
            switch (channels) {
                case 1:
                    audio = AppUtils.localize("player.audioMono", "Mono", "\u5355\u58f0\u9053");
                    break;
                case 2:
                    audio = AppUtils.localize("player.audioStereo", "Stereo", "\u7acb\u4f53\u58f0");
                    break;
                case 3:
                    audio = AppUtils.localize("player.audio21", "Surround 2.1", "\u73af\u7ed5\u58f02.1");
                    break;
                case 6:
                    audio = AppUtils.localize("player.audio51", "Surround 5.1", "\u73af\u7ed5\u58f05.1");
                    break;
                case 8:
                    audio = AppUtils.localize("player.audio71", "Surround 7.1", "\u73af\u7ed5\u58f07.1");
                    break;
                default:
                    audio = AppUtils.localize("player.audioNch", channels + " ch", channels + "\u58f0\u9053");
                    break;
            }
        }
        if (audio.length() == 0) {
            audio = AppUtils.localize("player.audioStereo", "Stereo", "\u7acb\u4f53\u58f0");
        }
        setTextOrHide(audioChannelsBadge, audio);
        if (rateBadge != null) rateBadge.setVisibility(View.GONE);
    }

    /**
     * Re-applies localized text after resume or a settings change. It restores the built-in All
     * category names, the EPG hint and the volume label, then the sidebar texts and list rows, and
     * redraws the EPG bar for the playing channel.
     */
    public final void refreshLabelsForResume() {
        if (!categories.isEmpty() && categories.get(0).categoryId == 0L) {
            categories.get(0).categoryName = "\u5168\u90e8";
            categories.get(0).englishName = "All";
        }
        if (epgNext != null) {
            epgNext.setText(AppUtils.localize("player.epgNextHint", "Next program subject to actual broadcast", "\u4e0b\u4e2a\u8282\u76ee\u4ee5\u64ad\u653e\u5b9e\u9645\u4e3a\u51c6"));
        }
        TextView vlabel = (TextView) findViewById(R.id.volume_label);
        if (vlabel != null) {
            vlabel.setText(AppUtils.localize("player.volumeLabel", "VOLUME", "\u97f3\u91cf"));
        }
        refreshStaticText();
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        if (currentChannel != null) {
            showEpg(currentChannel);
        }
    }

    /**
     * Rebinds only the rows on screen: child i is category getFirstVisiblePosition() + i, so with
     * 4 as the first visible row, child 2 is row 6.
     */
    public final void refreshCategoryRows() {
        if (categoryList == null) return;
        int first = categoryList.getFirstVisiblePosition();
        for (int i = 0; i < categoryList.getChildCount(); i++) {
            int p = first + i;
            if (p >= 0 && p < categories.size()) {
                bindCategoryRow(p, categoryList.getChildAt(i));
            }
        }
    }

    /**
     * Same scheme for channels, reading each row from the catalog; rows at or past count(), or
     * without a channel, are skipped.
     */
    public final void refreshChannelRows() {
        if (channelList == null) return;
        int first = channelList.getFirstVisiblePosition();
        for (int i = 0; i < channelList.getChildCount(); i++) {
            int p = first + i;
            if (p >= 0 && p < ChannelCatalog.count()) {
                Channel c = ChannelCatalog.channelAt(p);
                if (c != null) bindChannelRow(channelList.getChildAt(i), p, c);
            }
        }
    }

    /**
     * Moves the music stream one step, clamped to 0 through max, so at 15 of 15 another step up
     * stays at 15. The overlay then shows the new level.
     */
    public final void adjustVolume(int direction) {
        if (audioManager == null) return;
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int next = Math.max(0, Math.min(max, current + direction));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0);
        showVolumeOverlay();
    }

    /**
     * Starts the one-time background rescan only with storage access. On API 30 and up this means
     * all-files access. On 23 to 29, PermissionUtils.checkStorage must return 0. Lower versions
     * skip the check. onRequestPermissionsResult calls this again for request 4711.
     */
    public final void startRescan() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 30) {
            try {
                if (!Environment.isExternalStorageManager()) {
                    return;
                }
            } catch (Throwable t) {
                return;
            }
        } else if (sdk >= 23 && PermissionUtils.checkStorage(this) != 0) {
            return;
        }
        if (!rescanStarted) {
            rescanStarted = true;
            new Thread(new PlayerTask(this, 16), "cjzb-rescan").start();
        }
    }

    /**
     * Rebuilds the category list, then reselects the previous index, or 0 if that index no longer
     * exists. selectedCategoryIndex is reset to -1 first, so selectCategory does not skip the
     * reselect as unchanged.
     */
    public final void reloadCategories() {
        buildCategories(App.instance);
        if (categoryAdapter != null) {
            categoryAdapter.notifyDataSetChanged();
        }
        int index = selectedCategoryIndex;
        if (index < 0 || index >= categories.size()) {
            index = 0;
        }
        selectedCategoryIndex = -1;
        if (!categories.isEmpty()) {
            selectCategory(index);
        }
    }

    /**
     * Looks the view up inside the sidebar when there is one, otherwise in the whole window, and
     * scales it only if it is a TextView.
     */
    public final void scaleText(int id, int sp) {
        View root = sidebar;
        View view;
        if (root != null) {
            view = root.findViewById(id);
        } else {
            view = findViewById(id);
        }
        if (view instanceof TextView) {
            AppUtils.setTextSizeDp((TextView) view, sp);
        }
    }

    /**
     * First stage of key routing. An active splash takes every key, and a key down dismisses it.
     * Volume keys are handled here in every other state. MENU, and M outside text fields and the
     * sidebar, are split by press length when no dialog, menu or track sheet is open.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (isSplashBlocking()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                dismissSplashNow();
            }
            return true;
        }
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            int code = event.getKeyCode();
            boolean isM = code == KeyEvent.KEYCODE_M;
            if ((code == KeyEvent.KEYCODE_MENU || isM) && (!isM || !(getCurrentFocus() instanceof EditText))
                    && !AppUtils.isDialogShowing() && !AppUtils.isMenuShowing()
                    && (!isSidebarShown() || !isM) && !isTrackDialogShowing()) {
                int action = event.getAction();
                // short press opens settings, long press opens the track sheet
                if (action == KeyEvent.ACTION_DOWN) {
                    // The first down arms keyLongPressTask after the system long-press timeout.
                    // The third repeat, or a long-press flag, opens the dialog directly, and
                    // longPressHandled limits it to one opening per press.
                    if (event.getRepeatCount() == 0) {
                        longPressHandled = false;
                        handler.removeCallbacks(keyLongPressTask);
                        handler.postDelayed(keyLongPressTask, ViewConfiguration.getLongPressTimeout());
                    } else if (event.getRepeatCount() >= 3 && !longPressHandled) {
                        handler.removeCallbacks(keyLongPressTask);
                        longPressHandled = true;
                        showTrackDialog();
                    }
                    if (event.isLongPress() && !longPressHandled) {
                        handler.removeCallbacks(keyLongPressTask);
                        longPressHandled = true;
                        showTrackDialog();
                    }
                    return true;
                }
                if (action == KeyEvent.ACTION_UP) {
                    handler.removeCallbacks(keyLongPressTask);
                    if (!longPressHandled) {
                        hideEpgAndMenus();
                        AppUtils.openSettings(this, "settings");
                    }
                    return true;
                }
            }
            // A first back press closes the topmost layer here; if nothing was open, the key goes
            // on through default dispatch to onKeyDown.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0 && handleBack()) {
                return true;
            }
            int code2 = event.getKeyCode();
            int action = event.getAction();
            // This condition is false only for a first MENU down while the sidebar is shown, which
            // skips straight to toggling the favorite. Inside it, keys other than OK and Enter
            // take the default path.
            if (code2 != KeyEvent.KEYCODE_MENU || action != KeyEvent.ACTION_DOWN
                    || event.getRepeatCount() != 0 || !isSidebarShown()) {
                if (code2 != KeyEvent.KEYCODE_DPAD_CENTER && code2 != KeyEvent.KEYCODE_ENTER) {
                    return super.dispatchKeyEvent(event);
                }
                // OK and Enter on the sidebar are swallowed while it animates, and passed on when
                // it is not fully shown or the channel list lacks focus.
                if (isSidebarPartial()) {
                    return true;
                }
                if (!isSidebarFullyVisible()) {
                    return super.dispatchKeyEvent(event);
                }
                if (channelList == null || !channelList.hasFocus()) {
                    return super.dispatchKeyEvent(event);
                }
                // On the channel list, release plays the selected row, falling back to the checked
                // row's channel when the selected id is not positive. It does not play if the hold
                // already toggled a favorite.
                if (action != KeyEvent.ACTION_DOWN) {
                    if (action == KeyEvent.ACTION_UP) {
                        if (!trackIgnoreUp) {
                            int pos = channelList.getSelectedItemPosition();
                            int target = pos < 0 ? channelList.getCheckedItemPosition() : pos;
                            long selectedId = channelList.getSelectedItemId();
                            playChannelById(selectedId <= 0L ? channelIdAt(channelList, target) : selectedId);
                        }
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
                // holding OK on a channel toggles it as favorite instead of playing it
                if (event.getRepeatCount() == 0) {
                    trackIgnoreUp = false;
                }
                // Repeats 1 and 2 are absorbed. The third sets trackIgnoreUp, so the favorite
                // toggles once and the release does not play.
                if (event.getRepeatCount() < 3 || trackIgnoreUp) {
                    return true;
                }
                trackIgnoreUp = true;
            }
            toggleFavoriteSelected();
            return true;
        }
        // Volume moves one step per down event, including repeats; up events are consumed without
        // action.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
        }
        return true;
    }

    /**
     * Switches the channel list to categories.get(position); choosing the current category again
     * only repaints rows. After the catalog switch, the playing channel keeps its row if the new
     * category holds it. If a channel is playing but absent, the list starts at row 0 and
     * channelIndex is left alone. With nothing playing, the old index is tried again. The lists
     * then redraw, the row is checked and the category row is selected.
     */
    public final void selectCategory(int position) {
        if (position < 0 || position >= categories.size()) return;
        long categoryId = categories.get(position).categoryId;
        if (selectedCategoryIndex == position && ChannelCatalog.currentCategoryId() == categoryId) {
            refreshCategoryRows();
            return;
        }
        selectedCategoryIndex = position;
        long keepId = currentChannel != null ? currentChannel.channelId : 0L;
        int keepPos = channelIndex;
        ChannelCatalog.selectCategory(categoryId);
        int pos;
        if (keepId > 0L && ChannelCatalog.findChannel(keepId)) {
            pos = ChannelCatalog.currentPosition();
            channelIndex = pos;
        } else if (currentChannel != null) {
            ChannelCatalog.setPosition(0);
            pos = 0;
        } else {
            ChannelCatalog.setPosition(keepPos);
            pos = Math.max(0, ChannelCatalog.currentPosition());
            channelIndex = pos;
        }
        refreshAdapters();
        syncChannelSelection(pos);
        if (categoryList != null && categoryList.getSelectedItemPosition() != position) {
            categoryList.setItemChecked(position, true);
            categoryList.setSelection(position);
        }
        refreshCategoryRows();
    }

    /**
     * Arms the 5000 ms EPG hide, cancelling any earlier one first. No new hide is posted while the
     * bar is locked, before playback starts, while the sidebar or a dialog is up, or when the bar
     * is not visible.
     */
    public final void scheduleEpgHide() {
        handler.removeCallbacks(epgHideTask);
        if (epgLocked) {
            return;
        }
        if (!playbackStarted) {
            return;
        }
        if (!isSidebarShown() && !AppUtils.isDialogShowing()) {
            if (epgBar != null && epgBar.getVisibility() == View.VISIBLE) {
                handler.postDelayed(epgHideTask, 5000L);
            }
        }
    }

    /**
     * Shows or hides the central buffering ring; nothing happens without the overlay view. Showing
     * also records TrafficStats total received bytes and the wall clock, sets the loading text and
     * arms loadingProgressTask at 500 ms. Hiding cancels that task.
     */
    public final void setBuffering(boolean show) {
        View overlay = bufferOverlay;
        if (overlay == null) {
            return;
        }
        bufferingShown = show;
        if (show) {
            overlay.setVisibility(View.VISIBLE);
            animateBufferRing(true);
            trafficBaseline = TrafficStats.getTotalRxBytes();
            trafficTimeMs = System.currentTimeMillis();
            if (bufferSpeed != null) {
                bufferSpeed.setText(AppUtils.localize("splash.loading", "Loading\u2026", "\u52a0\u8f7d\u4e2d..."));
            }
            handler.removeCallbacks(loadingProgressTask);
            handler.postDelayed(loadingProgressTask, 500L);
        } else {
            animateBufferRing(false);
            bufferOverlay.setVisibility(View.GONE);
            handler.removeCallbacks(loadingProgressTask);
        }
    }

    /**
     * Consumes the lan_* extras of an intent. All four are removed once read, so handling the same
     * Intent again does nothing. A positive channel id wins over a URL, and a URL must contain
     * "://". A positive key is posted at once when the window has focus, and otherwise stored in
     * pendingKeyCode. Returns true only if a channel or URL was started, so a key-only intent
     * still lets initViews play the saved channel.
     */
    public final boolean handleIntentExtras(Intent intent) {
        if (intent == null) return false;
        long chId = intent.getLongExtra("lan_ch_id", 0L);
        String remoteUrl = intent.getStringExtra("lan_url");
        boolean remoteVod = intent.getBooleanExtra("lan_vod", false);
        int remoteKey = intent.getIntExtra("lan_key", 0);
        intent.removeExtra("lan_ch_id");
        intent.removeExtra("lan_url");
        intent.removeExtra("lan_vod");
        intent.removeExtra("lan_key");
        boolean handled = true;
        if (chId > 0L) {
            AppUtils.dismissMenu();
            pushMode = false;
            pushUrl = null;
            playChannelById(chId);
            updateVodBar();
            updateModeBadge();
        } else if (remoteUrl != null && remoteUrl.indexOf("://") >= 0) {
            playPushUrl(remoteUrl, remoteVod);
        } else {
            handled = false;
        }
        if (remoteKey > 0) {
            if (hasWindowFocus()) {
                handler.post(new ImportResultTask2(remoteKey, 0, this));
            } else {
                pendingKeyCode = remoteKey;
            }
        }
        return handled;
    }

    /**
     * Checks and selects the row after the adapter refresh. Positions outside the catalog's
     * count() get only the refresh.
     */
    public final void syncChannelSelection(int position) {
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        if (position >= 0 && position < ChannelCatalog.count()) {
            if (channelList != null) {
                channelList.setItemChecked(position, true);
                channelList.setSelection(position);
            }
        }
    }

    public final void refreshAdapters() {
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
        updateChannelHeader();
    }

    /**
     * Order matters: All at index 0 with id 0 and Favorites at index 1 with id -1 come first, and
     * selectMatchingCategory and refreshLabelsForResume rely on that. The user's categories
     * follow, then the catalog's unless built-in categories are hidden.
     */
    public final void buildCategories(App app) {
        categories.clear();
        ChannelCategory all = new ChannelCategory();
        all.categoryId = 0L;
        all.categoryName = "\u5168\u90e8";
        all.englishName = "All";
        categories.add(all);
        ChannelCategory favorites = new ChannelCategory();
        favorites.categoryId = -1L;
        favorites.categoryName = "\u6536\u85cf";
        favorites.englishName = "Favorites";
        categories.add(favorites);
        categories.addAll(UserStore.getCategories());
        if (!AppUtils.isBuiltinHidden(this)) {
            categories.addAll(app.catalogCategories);
        }
    }

    /**
     * Resizes the overlays from scaled units. The sidebar starts at 620 units, is capped at 55% of
     * the screen width, and if below 400 units is raised to 400 units or 92% of the screen,
     * whichever is smaller. Example: if widthPx gives 930 for 620 on a 1280 px screen, the 704 px
     * cap applies. Sidebars under 520 units give the category panel a weight of 34 out of 100,
     * wider ones 30.
     */
    public final void applyLayoutSizing() {
        if (AppUtils.stale) {
            AppUtils.stale = false;
            AppUtils.resetScales();
        }
        AppUtils.resetScales();
        if (sidebar != null) {
            AppUtils.ensureScreenSize(this);
            int screenWidth = AppUtils.screenWidth;
            int width = AppUtils.widthPx(this, 620);
            int maxWidth = screenWidth * 55 / 100;
            if (width > maxWidth) {
                width = maxWidth;
            }
            int minWidth = AppUtils.widthPx(this, 400);
            if (width < minWidth) {
                width = Math.min(minWidth, screenWidth * 92 / 100);
            }
            ViewGroup.LayoutParams layoutParams = sidebar.getLayoutParams();
            layoutParams.width = width;
            sidebar.setLayoutParams(layoutParams);
            float catWeight;
            if (width < AppUtils.widthPx(this, 520)) {
                catWeight = 34.0F;
            } else {
                catWeight = 30.0F;
            }
            View catPanel = sidebar.findViewById(R.id.sidebar_cat_panel);
            View channelPanel = sidebar.findViewById(R.id.sidebar_channel_panel);
            if (catPanel != null && catPanel.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) catPanel.getLayoutParams()).weight = catWeight;
                catPanel.requestLayout();
            }
            if (channelPanel != null && channelPanel.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) channelPanel.getLayoutParams()).weight = 100.0F - catWeight;
                channelPanel.requestLayout();
            }
            if (catPanel != null) {
                AppUtils.setPaddingDp(catPanel, 16, 24, 10, 10);
            }
            if (channelPanel != null) {
                AppUtils.setPaddingDp(channelPanel, 20, 24, 16, 10);
            }
            AppUtils.setSizeDp(sidebar.findViewById(R.id.nav_tv_icon), 28, 28);
            AppUtils.setSizeDp(sidebar.findViewById(R.id.channel_header_signal), 22, 22);
        }
        scaleText(R.id.nav_title, 15);
        scaleText(R.id.hint_enter, 11);
        scaleText(R.id.channel_header_name, 15);
        scaleText(R.id.channel_header_count, 11);
        scaleText(R.id.hint_back_cat, 11);
        scaleText(R.id.hint_play, 11);
        // The mode badge is pinned to the top-right corner with scaled margins and padding.
        if (modeBadge != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) modeBadge.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.topMargin = AppUtils.widthPx(this, 20);
            params.bottomMargin = 0;
            params.rightMargin = AppUtils.widthPx(this, 20);
            modeBadge.setLayoutParams(params);
            modeBadge.setPadding(AppUtils.widthPx(this, 12), AppUtils.heightPx(this, 5), AppUtils.widthPx(this, 12), AppUtils.heightPx(this, 5));
            AppUtils.setTextSizeDp(modeBadge, 15);
        }
        if (volumeOverlay != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) volumeOverlay.getLayoutParams();
            params.topMargin = AppUtils.widthPx(this, 20);
            params.rightMargin = AppUtils.widthPx(this, 20);
            volumeOverlay.setLayoutParams(params);
            volumeOverlay.setPadding(AppUtils.widthPx(this, 16), AppUtils.heightPx(this, 12), AppUtils.widthPx(this, 18), AppUtils.heightPx(this, 12));
            if (volumeOverlay instanceof LinearLayout) {
                ViewGroup group = (LinearLayout) volumeOverlay;
                if (group.getChildCount() > 0) {
                    View icon = group.getChildAt(0);
                    ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
                    iconParams.height = iconParams.width = AppUtils.widthPx(this, 22);
                    icon.setLayoutParams(iconParams);
                }
                if (group.getChildCount() > 1) {
                    View bar = group.getChildAt(1);
                    ViewGroup.LayoutParams barParams = bar.getLayoutParams();
                    if (barParams instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) barParams).leftMargin = AppUtils.widthPx(this, 12);
                    }
                    barParams.width = AppUtils.widthPx(this, 140);
                    bar.setLayoutParams(barParams);
                }
            }
            if (volumeValue != null) {
                AppUtils.setTextSizeDp(volumeValue, 18);
                ViewGroup.MarginLayoutParams valueParams = (ViewGroup.MarginLayoutParams) volumeValue.getLayoutParams();
                if (valueParams != null) {
                    valueParams.leftMargin = AppUtils.widthPx(this, 12);
                    volumeValue.setMinimumWidth(AppUtils.widthPx(this, 28));
                    volumeValue.setLayoutParams(valueParams);
                }
            }
            if (volumeBar != null) {
                ViewGroup.LayoutParams barParams = volumeBar.getLayoutParams();
                barParams.height = AppUtils.heightPx(this, 6);
                volumeBar.setLayoutParams(barParams);
            }
        }
        if (numberInput != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) numberInput.getLayoutParams();
            params.topMargin = AppUtils.heightPx(this, 72);
            params.rightMargin = AppUtils.widthPx(this, 24);
            numberInput.setLayoutParams(params);
            numberInput.setPadding(AppUtils.widthPx(this, 20), AppUtils.heightPx(this, 8), AppUtils.widthPx(this, 20), AppUtils.heightPx(this, 8));
            AppUtils.setTextSizeDp(numberInput, 40);
        }
        // The EPG bar is a 560-unit-wide panel at the bottom left. Its progress bar takes the rest
        // of its row through zero width and weight 1.
        if (epgBar != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) epgBar.getLayoutParams();
            params.width = AppUtils.widthPx(this, 560);
            params.leftMargin = AppUtils.widthPx(this, 20);
            params.bottomMargin = AppUtils.heightPx(this, 20);
            epgBar.setLayoutParams(params);
            epgBar.setPadding(AppUtils.widthPx(this, 16), AppUtils.heightPx(this, 14), AppUtils.widthPx(this, 16), AppUtils.heightPx(this, 14));
            AppUtils.setTextSizeDp(epgNum, 18);
            AppUtils.setTextSizeDp(epgName, 22);
            AppUtils.setTextSizeDp(epgProgram, 12);
            AppUtils.setTextSizeDp(epgNext, 11);
            AppUtils.setTextSizeDp(epgProgressPercent, 11);
            AppUtils.setTextSizeDp(epgCategory, 11);
            AppUtils.setPaddingDp(epgCategory, 10, 3, 10, 3);
            AppUtils.setTextSizeDp(clockText, 13);
            if (epgProgress != null) {
                ViewGroup.LayoutParams progressParams = epgProgress.getLayoutParams();
                progressParams.width = 0;
                progressParams.height = AppUtils.heightPx(this, 6);
                if (progressParams instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) progressParams).weight = 1.0F;
                }
                epgProgress.setLayoutParams(progressParams);
            }
            if (sourceBadge != null) {
                AppUtils.setTextSizeDp(sourceBadge, 10);
            }
            if (resolutionBadge != null) {
                AppUtils.setTextSizeDp(resolutionBadge, 10);
            }
            if (codecBadge != null) {
                AppUtils.setTextSizeDp(codecBadge, 10);
            }
            if (audioCodecBadge != null) {
                AppUtils.setTextSizeDp(audioCodecBadge, 10);
            }
            if (multiAudioBadge != null) {
                AppUtils.setTextSizeDp(multiAudioBadge, 10);
            }
            if (subtitleBadge != null) {
                AppUtils.setTextSizeDp(subtitleBadge, 10);
            }
            if (fpsBadge != null) {
                AppUtils.setTextSizeDp(fpsBadge, 10);
            }
            if (audioChannelsBadge != null) {
                AppUtils.setTextSizeDp(audioChannelsBadge, 10);
            }
            if (rateBadge != null) {
                AppUtils.setTextSizeDp(rateBadge, 10);
            }
        }
        if (vodBar != null) {
            ViewGroup.LayoutParams params = vodBar.getLayoutParams();
            // The VOD bar is at least 2 px tall, even when 3 units scale below that.
            params.height = Math.max(2, AppUtils.heightPx(this, 3));
            vodBar.setLayoutParams(params);
        }
        if (videoSeek != null && videoSeek.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoSeek.getLayoutParams();
            params.leftMargin = AppUtils.widthPx(this, 72);
            params.rightMargin = AppUtils.widthPx(this, 72);
            params.bottomMargin = AppUtils.heightPx(this, 80);
            videoSeek.setLayoutParams(params);
            videoSeek.setPadding(AppUtils.widthPx(this, 18), AppUtils.heightPx(this, 12), AppUtils.widthPx(this, 18), AppUtils.heightPx(this, 14));
        }
        if (videoSeekBar != null) {
            int pad = AppUtils.widthPx(this, 9);
            videoSeekBar.setPadding(pad, 0, pad, 0);
            videoSeekBar.setThumbOffset(pad);
        }
        AppUtils.setTextSizeDp(videoSeekTitle, 15);
        AppUtils.setTextSizeDp(videoSeekTip, 15);
    }

    public final void showAudioArtwork(boolean show) {
        ImageView artwork = audioArtwork;
        if (artwork == null) {
            return;
        }
        artwork.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes the player surface fill its frame, centred, and centres the buffering ring, 72 units
     * square, together with its text. Layout params that are not FrameLayout params are left
     * alone.
     */
    public final void layoutSurface() {
        if (playerSurface == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = playerSurface.getLayoutParams();
        if (!(layoutParams instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        playerSurface.setLayoutParams(params);
        if (bufferOverlay != null) {
            ViewGroup.LayoutParams overlayLayout = bufferOverlay.getLayoutParams();
            if (overlayLayout instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams overlayParams = (FrameLayout.LayoutParams) overlayLayout;
                overlayParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                overlayParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                int ringSize = AppUtils.widthPx(this, 72);
                if (bufferRing != null) {
                    ViewGroup.LayoutParams ringParams = bufferRing.getLayoutParams();
                    ringParams.width = ringSize;
                    ringParams.height = ringSize;
                    bufferRing.setLayoutParams(ringParams);
                }
                if (bufferSpeed != null) {
                    AppUtils.setTextSizeDp(bufferSpeed, 14);
                }
                overlayParams.gravity = Gravity.CENTER;
                overlayParams.topMargin = 0;
                overlayParams.bottomMargin = 0;
                bufferOverlay.setLayoutParams(overlayParams);
            }
        }
    }

    /**
     * Opens the channel sidebar on the playing channel's category and row. If it is already fully
     * in place, only focus moves. Otherwise it starts INVISIBLE, which counts as shown for key
     * routing, and sidebarEnterTask is posted on the sidebar's own queue. It auto-hides after 15 s
     * without interaction.
     */
    public final void openChannelPanel() {
        if (noChannels()) {
            AppUtils.showFallback(this);
            return;
        }
        refreshStaticText();
        selectMatchingCategory();
        if (categoryList != null && selectedCategoryIndex >= 0) {
            categoryList.setItemChecked(selectedCategoryIndex, true);
            categoryList.setSelection(selectedCategoryIndex);
        }
        syncChannelSelection(ChannelCatalog.currentPosition());
        channelAdapter.notifyDataSetChanged();
        if (sidebar != null) {
            // An open, settled sidebar only takes focus back. Otherwise any entry in progress is
            // cancelled, the EPG bar is hidden and the entry starts over.
            if (isSidebarVisible() && sidebar.getTranslationX() == 0f) {
                if (channelList != null) channelList.requestFocus();
            } else {
                cancelSidebarEnter();
                refreshStaticText();
                selectMatchingCategory();
                syncChannelSelection(ChannelCatalog.currentPosition());
                channelAdapter.notifyDataSetChanged();
                handler.removeCallbacks(epgHideTask);
                hideEpgAndMenus();
                sidebar.setVisibility(View.INVISIBLE);
                sidebar.post(sidebarEnterTask);
            }
        }
        handler.removeCallbacks(sidebarIdleTask);
        handler.postDelayed(sidebarIdleTask, 15000L);
    }

    /**
     * Enters the loading state. The buffering overlay is hidden, bufferHideTask is armed at 3000
     * ms and playStallTask at 15000 ms. Both are re-armed on each call, so repeated starts push
     * the deadlines back.
     */
    public final void startLoading() {
        loadingActive = true;
        setBuffering(false);
        handler.removeCallbacks(bufferHideTask);
        handler.postDelayed(bufferHideTask, 3000L);
        handler.removeCallbacks(playStallTask);
        handler.postDelayed(playStallTask, 15000L);
    }

    /**
     * Fills and shows the bottom EPG bar; does nothing while the sidebar or a dialog is shown.
     * Codes of 1000 and above are taken modulo 1000 and shown as three digits, so code 7 shows
     * "007" and 1234 shows "234". The category is the first one containing the channel, counting
     * only positive ids and user categories. The push channel, when it has no category, is
     * labelled Pushed. The bar then shows the clock and badges and restarts its hide timer.
     */
    public final void showEpg(Channel channel) {
        if (!isSidebarShown() && !AppUtils.isDialogShowing() && epgBar != null && channel != null) {
            long number = channel.channelCode;
            long shown = number >= 1000L ? number % 1000L : number;
            epgNum.setText(String.format(Locale.US, "%03d", shown));
            epgName.setText(AppUtils.channelName(channel));
            int i = 0;
            String category;
            while (true) {
                if (i >= categories.size()) {
                    category = "";
                    break;
                }
                long categoryId = categories.get(i).categoryId;
                if ((categoryId > 0L || UserStore.isCategoryId(categoryId)) && channel.matchesCategory(categoryId)) {
                    category = AppUtils.categoryLabel(categories.get(i));
                    break;
                }
                i++;
            }
            if ((category == null || category.length() == 0) && channel.channelId == -90001L) {
                category = AppUtils.localize("player.pushContent", "Pushed", "\u63a8\u9001\u5185\u5bb9");
            }
            if (epgCategory != null) {
                if (category != null && category.length() > 0) {
                    epgCategory.setText(category);
                    epgCategory.setVisibility(View.VISIBLE);
                } else {
                    epgCategory.setVisibility(View.GONE);
                }
            }
            String prefix = AppUtils.localize("player.nowPlaying", "Now playing: ", "\u76ee\u524d\u64ad\u653e\uff1a");
            String program;
            // The push channel shows its URL in place of a programme name. Other channels show the
            // EPG title, or a placeholder when there is none.
            if (channel.channelId == -90001L && pushUrl != null && pushUrl.length() > 0) {
                program = pushUrl;
            } else {
                program = nowPlayingName != null && !nowPlayingName.isEmpty() ? nowPlayingName : "\u2014";
            }
            epgProgram.setText(prefix + program);
            if (epgNext != null) {
                epgNext.setVisibility(View.VISIBLE);
                String nextText;
                // The second line shows the VOD seek hint during VOD, otherwise the next
                // programme, otherwise a generic hint.
                if (isVodPlayback()) {
                    nextText = AppUtils.localize("player.vodSeekHint", "On-demand \u00b7 Left/Right to seek",
                            "\u70b9\u64ad \u00b7 \u5de6\u53f3\u952e\u5feb\u8fdb\u540e\u9000");
                } else if (nextProgramName != null && !nextProgramName.isEmpty()) {
                    nextText = AppUtils.localize("player.nextProgram", "Next: ", "\u4e0b\u4e2a\u8282\u76ee\uff1a") + nextProgramName;
                } else {
                    nextText = AppUtils.localize("player.epgNextHint", "Next program subject to actual broadcast",
                            "\u4e0b\u4e2a\u8282\u76ee\u4ee5\u64ad\u653e\u5b9e\u9645\u4e3a\u51c6");
                }
                epgNext.setText(nextText);
            }
            if (epgRow != null) {
                epgRow.setVisibility(View.VISIBLE);
            }
            // During VOD the bar shows player progress through updateSeekProgress; otherwise it
            // shows progressPercent.
            if (isVodPlayback()) {
                updateSeekProgress();
            } else if (epgProgress != null) {
                epgProgress.setProgress(progressPercent);
                if (epgProgressPercent != null) {
                    epgProgressPercent.setText(progressPercent + "%");
                }
            }
            epgBar.setVisibility(View.VISIBLE);
            epgBar.bringToFront();
            updateClock();
            updateResolutionBadges();
            scheduleEpgHide();
        }
    }

    /**
     * Styles one category row in one of three looks. Focused (the list has focus and this row is
     * selected) gets the focus background, a white accent, an arrow and bold text. The current
     * category gets the selected background and a dot. All others get dim text. Left padding is 8
     * units when focused and 6 otherwise.
     */
    public final void bindCategoryRow(int position, View view) {
        View row = view.findViewById(R.id.cat_row);
        View accent = view.findViewById(R.id.cat_accent);
        View dot = view.findViewById(R.id.cat_dot);
        TextView arrow = (TextView) view.findViewById(R.id.cat_arrow);
        TextView name = (TextView) view.findViewById(R.id.cat_name);
        name.setText(AppUtils.categoryLabel(categories.get(position)));
        AppUtils.setTextSizeDp(name, 19);
        AppUtils.setTextSizeDp(arrow, 22);
        AppUtils.setPaddingDp(view, 0, 3, 0, 3);
        int focusedPad = 8;
        if (row != null) {
            row.setMinimumHeight(AppUtils.heightPx(this, 44));
            AppUtils.setPaddingDp(name, 0, 8, 0, 8);
        }
        AppUtils.setSizeDp(accent, 4, 28);
        AppUtils.setSizeDp(dot, 8, 8);
        boolean selected = position == selectedCategoryIndex;
        int selectedItemPosition = categoryList.getSelectedItemPosition();
        boolean focused = categoryList.hasFocus() && selectedItemPosition >= 0 && position == selectedItemPosition;
        row.setBackgroundColor(Color.TRANSPARENT);
        accent.setVisibility(View.GONE);
        dot.setVisibility(View.GONE);
        arrow.setVisibility(View.GONE);
        if (focused) {
            row.setBackgroundResource(R.drawable.bg_cat_pill_focus);
            accent.setVisibility(View.VISIBLE);
            accent.setBackgroundColor(Color.WHITE);
            arrow.setVisibility(View.VISIBLE);
            name.setTextColor(AppUtils.getColor(this, R.color.text));
            name.setTypeface(null, Typeface.BOLD);
        } else {
            int textColor;
            if (selected) {
                row.setBackgroundResource(R.drawable.bg_cat_pill_selected);
                dot.setVisibility(View.VISIBLE);
                textColor = AppUtils.getColor(this, R.color.text);
            } else {
                textColor = AppUtils.getColor(this, R.color.text_dim);
            }
            name.setTextColor(textColor);
            name.setTypeface(null, Typeface.NORMAL);
        }
        Context context = row.getContext();
        int left = AppUtils.widthPx(context, !focused ? 6 : focusedPad);
        int right = AppUtils.widthPx(context, 12);
        row.setPadding(left, row.getPaddingTop(), right, row.getPaddingBottom());
    }

    /**
     * Opens the combined audio and subtitle sheet, or shows a toast where the player cannot switch
     * tracks. With no audio tracks, the audio list is one disabled line. The subtitle list is Off
     * at 0 followed by the tracks shifted by one, so the third track sits at 3; a negative
     * selected index checks Off. With no subtitle tracks, the list is Off plus a disabled line. An
     * older sheet is closed before the new one opens.
     */
    public final void showTrackDialog() {
        if (player == null) return;
        if (!player.trackSwitchSupported()) {
            ToastUtil.showToast(this, AppUtils.localize("track.unsupported", "Track switching not supported on this device", "\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301\u5207\u6362\u97f3\u8f68/\u5b57\u5e55"));
            return;
        }
        if (isTrackDialogShowing()) return;
        hideEpgAndMenus();

        List<PlayerTrack> audioTracks = player.audioTracks();
        CharSequence[] audioItems;
        boolean[] audioEnabled;
        int audioChecked = 0;
        if (audioTracks.isEmpty()) {
            audioItems = new CharSequence[]{
                    AppUtils.localize("track.audioNone", "No alternate audio track", "\u6ca1\u6709\u5176\u5b83\u97f3\u8f68")};
            audioEnabled = new boolean[]{false};
        } else {
            audioItems = new CharSequence[audioTracks.size()];
            audioEnabled = new boolean[audioTracks.size()];
            int selected = player.selectedAudioIndex();
            for (int i = 0; i < audioTracks.size(); i++) {
                audioItems[i] = trackLabel(audioTracks.get(i), i + 1, false);
                audioEnabled[i] = true;
                if (audioTracks.get(i).index == selected) audioChecked = i;
            }
        }

        List<PlayerTrack> subtitleTracks = player.subtitleTracks();
        int subtitleSize = Math.max(1, subtitleTracks.size() + 1);
        CharSequence[] subtitleItems = new CharSequence[subtitleSize];
        boolean[] subtitleEnabled = new boolean[subtitleSize];
        subtitleItems[0] = AppUtils.localize("track.subOff", "Off", "\u5173\u95ed\u5b57\u5e55");
        subtitleEnabled[0] = true;
        int subtitleChecked = 0;
        if (subtitleTracks.isEmpty()) {
            subtitleItems = new CharSequence[]{
                    AppUtils.localize("track.subOff", "Off", "\u5173\u95ed\u5b57\u5e55"),
                    AppUtils.localize("track.subNone", "No subtitle track", "\u6ca1\u6709\u5b57\u5e55\u8f68")};
            subtitleEnabled = new boolean[]{true, false};
            if (!"off".equals(AppUtils.getSubtitleMode(this))) {
                player.selectedSubtitleIndex();
            }
        } else {
            int selected = player.selectedSubtitleIndex();
            for (int i = 0; i < subtitleTracks.size(); i++) {
                subtitleItems[i + 1] = trackLabel(subtitleTracks.get(i), i + 1, true);
                subtitleEnabled[i + 1] = true;
                if (subtitleTracks.get(i).index == selected) subtitleChecked = i + 1;
            }
            if (selected < 0) subtitleChecked = 0;
        }

        if (trackDialog != null && trackDialog.isShowing()) {
            try {
                trackDialog.dismiss();
            } catch (Throwable ignored) {
            }
        }
        TrackSelectListener audioListener = new TrackSelectListener(this, audioTracks, 2);
        TrackSelectListener subtitleListener = new TrackSelectListener(this, subtitleTracks, 3);
        Dialog dialog;
        if (isFinishing()) {
            dialog = null;
        } else {
            dialog = new Dialog(this, R.style.ModalTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_play_tracks);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            AppUtils.styleDialog(dialog);
            View panel = dialog.findViewById(R.id.play_tracks_panel);
            if (panel != null) {
                // The panel is 360 units wide, capped at the screen width less 48 units, and
                // raised towards 260 units but not past that cap.
                int desired = AppUtils.widthPx(this, 360);
                AppUtils.ensureScreenSize(this);
                int max = AppUtils.screenWidth - AppUtils.widthPx(this, 48);
                if (desired > max) desired = max;
                if (desired < AppUtils.widthPx(this, 260)) {
                    desired = Math.min(max, AppUtils.widthPx(this, 260));
                }
                ViewGroup.LayoutParams lp = panel.getLayoutParams();
                if (lp != null) {
                    lp.width = desired;
                    panel.setLayoutParams(lp);
                }
            }
            TextView title = (TextView) dialog.findViewById(R.id.play_tracks_title);
            TextView audioTitle = (TextView) dialog.findViewById(R.id.play_tracks_audio_title);
            TextView subTitle = (TextView) dialog.findViewById(R.id.play_tracks_sub_title);
            LinearLayout audioList = (LinearLayout) dialog.findViewById(R.id.play_tracks_audio_list);
            LinearLayout subList = (LinearLayout) dialog.findViewById(R.id.play_tracks_sub_list);
            TextView close = (TextView) dialog.findViewById(R.id.play_tracks_close);
            if (title != null) title.setText(AppUtils.localize("track.sheetTitle", "Audio & subtitle", "\u97f3\u8f68\u4e0e\u5b57\u5e55"));
            if (audioTitle != null) audioTitle.setText(AppUtils.localize("track.audioTitle", "Audio track", "\u97f3\u8f68\u9009\u62e9"));
            if (subTitle != null) subTitle.setText(AppUtils.localize("track.subTitle", "Subtitle", "\u5b57\u5e55\u9009\u62e9"));
            if (close != null) {
                close.setText(AppUtils.localize("settings.close", "Close", "\u5173\u95ed"));
                close.setOnClickListener(new DismissOnClickListener(dialog, 2));
            }
            TextView firstAudio = AppUtils.buildChoiceList(this, audioList, audioItems, audioChecked, audioEnabled, audioListener);
            TextView firstSub = AppUtils.buildChoiceList(this, subList, subtitleItems, subtitleChecked, subtitleEnabled, subtitleListener);
            View lastAudio = AppUtils.lastFocusable(audioList);
            View firstSubFocusable = null;
            // The first focusable subtitle row gets a generated id if it has none, since the
            // next-focus links below refer to ids.
            if (subList != null) {
                for (int i = 0; i < subList.getChildCount(); i++) {
                    View child = subList.getChildAt(i);
                    if (child.isFocusable()) {
                        if (child.getId() == View.NO_ID) {
                            child.setId(View.generateViewId());
                        }
                        firstSubFocusable = child;
                        break;
                    }
                }
            }
            View lastSub = AppUtils.lastFocusable(subList);
            // chain D-pad focus: audio list -> subtitle list -> close button
            if (lastAudio != null && firstSubFocusable != null) {
                lastAudio.setNextFocusDownId(firstSubFocusable.getId());
                firstSubFocusable.setNextFocusUpId(lastAudio.getId());
            } else if (lastAudio != null && close != null) {
                lastAudio.setNextFocusDownId(R.id.play_tracks_close);
            }
            if (lastSub != null && close != null) {
                lastSub.setNextFocusDownId(R.id.play_tracks_close);
                close.setNextFocusUpId(lastSub.getId());
            } else if (lastAudio != null && close != null) {
                close.setNextFocusUpId(lastAudio.getId());
            }
            if (close != null && firstSubFocusable != null && lastAudio == null) {
                firstSubFocusable.setNextFocusUpId(R.id.play_tracks_close);
            }
            dialog.setOnKeyListener(new BackKeyListener(dialog, 2));
            dialog.show();
            AppUtils.fitPanel(dialog, R.id.play_tracks_scroll, R.id.play_tracks_footer, 0.42F);
            // Initial focus goes to the view returned for the audio list, else the one for the
            // subtitle list, else Close.
            TextView initial = firstAudio != null ? firstAudio : firstSub != null ? firstSub : close;
            if (initial != null) {
                initial.requestFocus();
            }
        }
        // The field is set even when the dialog is null because the activity is finishing, so
        // isTrackDialogShowing then reads false.
        trackDialog = dialog;
        if (dialog != null) {
            dialog.setOnDismissListener(new PlayerDismissListener(this));
        }
    }

    /**
     * Tints the sidebar icons with the theme text colour, fills in the localized navigation and
     * hint texts, and updates the channel header.
     */
    public final void refreshStaticText() {
        int textColor = AppUtils.getColor(this, R.color.text);
        ImageView navIcon = (ImageView) findViewById(R.id.nav_tv_icon);
        if (navIcon != null) {
            navIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView signal = (ImageView) findViewById(R.id.channel_header_signal);
        if (signal != null) {
            signal.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView navTitle = (TextView) findViewById(R.id.nav_title);
        if (navTitle != null) {
            navTitle.setText(AppUtils.localize("channelList.navTitle", "Categories", "\u5206\u7c7b\u5bfc\u822a"));
        }
        TextView hintEnter = (TextView) findViewById(R.id.hint_enter);
        TextView hintBackCat = (TextView) findViewById(R.id.hint_back_cat);
        TextView hintPlay = (TextView) findViewById(R.id.hint_play);
        if (hintEnter != null) {
            hintEnter.setText(AppUtils.localize("channelList.hintEnter", "OK or \u25b6 to open channel",
                    "OK\u952e\u6216 \u25b6 \u952e\u8fdb\u5165\u9891\u9053"));
        }
        if (hintBackCat != null) {
            hintBackCat.setText(AppUtils.localize("channelList.hintBackCat", "\u25c0 back to categories",
                    "\u25c0 \u952e\u8fd4\u56de\u5206\u7c7b\u5217\u8868"));
        }
        if (hintPlay != null) {
            hintPlay.setText(AppUtils.localize("channelList.hintPlay", "OK to play \u00b7 hold to favorite",
                    "\u6309OK\u952e\u64ad\u653e\uff0c\u957f\u6309\u6536\u85cf"));
        }
        updateChannelHeader();
    }

    /**
     * Draws a bitmap subtitle over the video and hides the text subtitle. The view's size, or its
     * parent's before layout, is matched to the video with scale = min(viewW/videoW,
     * viewH/videoH), and leftover space is split evenly. Example: a 1920 by 1080 view and 720 by
     * 576 video give scale 1.875, a picture 1350 wide and a 285 px left margin, so a rect at x 100
     * lands at 472.5 px. If any size is missing, a FrameDrawTask holding a copy of the rect is
     * posted to the view. A null or recycled bitmap hides the overlay.
     */
    public final void showSubtitleBitmap(Bitmap bitmap, Rect rect, int videoWidth, int videoHeight) {
        if (subtitleBitmapOverlay == null) {
            return;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            if (subtitleOverlay != null) {
                subtitleOverlay.setVisibility(View.GONE);
                subtitleOverlay.setText("");
            }
            subtitleBitmapOverlay.setImageBitmap(bitmap);
            int width = subtitleBitmapOverlay.getWidth();
            int height = subtitleBitmapOverlay.getHeight();
            if (width <= 0 || height <= 0) {
                View parent = (View) subtitleBitmapOverlay.getParent();
                if (parent != null) {
                    width = parent.getWidth();
                    height = parent.getHeight();
                }
            }
            if (width > 0 && height > 0 && videoWidth > 0 && videoHeight > 0 && rect != null
                    && rect.width() > 0 && rect.height() > 0) {
                float viewW = width;
                float videoW = videoWidth;
                float viewH = height;
                float videoH = videoHeight;
                // fit the video frame into the view, then place the subtitle rect inside it
                float scale = Math.min(viewW / videoW, viewH / videoH);
                float scaleX = rect.width() * scale / bitmap.getWidth();
                float scaleY = rect.height() * scale / bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.setScale(scaleX, scaleY);
                matrix.postTranslate(rect.left * scale + (viewW - videoW * scale) * 0.5F,
                        rect.top * scale + (viewH - videoH * scale) * 0.5F);
                subtitleBitmapOverlay.setScaleType(ImageView.ScaleType.MATRIX);
                subtitleBitmapOverlay.setImageMatrix(matrix);
                subtitleBitmapOverlay.setVisibility(View.VISIBLE);
                return;
            }
            subtitleBitmapOverlay.setScaleType(ImageView.ScaleType.MATRIX);
            subtitleBitmapOverlay.setVisibility(View.VISIBLE);
            Rect copy = rect != null ? new Rect(rect) : null;
            subtitleBitmapOverlay.post(new FrameDrawTask(this, bitmap, copy, videoWidth, videoHeight));
            return;
        }
        subtitleBitmapOverlay.setVisibility(View.INVISIBLE);
        subtitleBitmapOverlay.setImageDrawable(null);
    }

    /**
     * Binds one channel card, using the same three-digit number rule as the EPG bar. The playing
     * channel shows nowPlayingName. Other channels ask EpgStore by epgId, and a missing or empty
     * title shows the no-programme text. A level of 0 or below hides the tier label, 1 shows VIP
     * and anything higher shows SVIP. The card and number backgrounds combine focus and playing
     * state into four looks, and the playing row's name is bold.
     */
    public final void bindChannelRow(View view, int position, Channel channel) {
        View card = view.findViewById(R.id.ch_card);
        TextView num = (TextView) view.findViewById(R.id.ch_num);
        TextView name = (TextView) view.findViewById(R.id.ch_name);
        TextView nowLabel = (TextView) view.findViewById(R.id.ch_now_label);
        TextView nowProgram = (TextView) view.findViewById(R.id.ch_now_prog);
        TextView level = (TextView) view.findViewById(R.id.ch_level);
        TextView playing = (TextView) view.findViewById(R.id.ch_playing);
        TextView quality = (TextView) view.findViewById(R.id.ch_quality);
        if (quality != null) {
            quality.setVisibility(View.GONE);
        }
        long number = channel.channelCode;
        long shown = number >= 1000L ? number % 1000L : number;
        num.setText(String.format(Locale.US, "%03d", shown));
        name.setText(AppUtils.channelName(channel));
        nowLabel.setText(AppUtils.localize("channelList.nowPlaying", "Now: ", "\u73b0\u64ad\uff1a"));
        Channel cur = currentChannel;
        String program;
        if (cur != null && channel.channelId == cur.channelId && nowPlayingName != null && !nowPlayingName.isEmpty()) {
            program = nowPlayingName;
        } else {
            String epgId = channel.epgId;
            if (epgId != null && !epgId.isEmpty()) {
                ProgramInfo info = EpgStore.getNowPlaying(channel.epgId);
                if (info != null) {
                    program = info.title;
                    if (program == null || program.isEmpty()) {
                        program = null;
                    }
                } else {
                    program = null;
                }
            } else {
                program = null;
            }
        }
        nowProgram.setText(program == null
                ? AppUtils.localize("channelList.noProgram", "No program info", "\u6682\u65e0\u8282\u76ee\u4fe1\u606f") : program);
        int channelLevel = channel.level;
        if (channelLevel <= 0) {
            level.setVisibility(View.GONE);
        } else {
            level.setVisibility(View.VISIBLE);
            int levelBg;
            if (channelLevel == 1) {
                level.setText(AppUtils.localize("levels.vip", "VIP", "VIP"));
                levelBg = R.drawable.bg_level_vip;
            } else {
                level.setText(AppUtils.localize("levels.svip", "SVIP", "SVIP"));
                levelBg = R.drawable.bg_level_svip;
            }
            level.setBackgroundResource(levelBg);
        }
        TextView fav = (TextView) view.findViewById(R.id.ch_fav);
        boolean favorite = UserStore.isFavorite(channel.channelId);
        if (fav != null) {
            fav.setVisibility(favorite ? View.VISIBLE : View.GONE);
        }
        AppUtils.setTextSizeDp(num, 16);
        AppUtils.setTextSizeDp(name, 19);
        AppUtils.setTextSizeDp(nowLabel, 14);
        AppUtils.setTextSizeDp(nowProgram, 14);
        AppUtils.setTextSizeDp(level, 11);
        if (playing != null) {
            AppUtils.setTextSizeDp(playing, 11);
        }
        TextView favView = (TextView) view.findViewById(R.id.ch_fav);
        if (favView != null) {
            AppUtils.setTextSizeDp(favView, 16);
        }
        AppUtils.setPaddingDp(view, 0, 4, 0, 4);
        if (card != null) {
            AppUtils.setPaddingDp(card, 14, 10, 14, 10);
        }
        AppUtils.setPaddingDp(num, 10, 3, 10, 3);
        AppUtils.setPaddingDp(level, 6, 2, 6, 2);
        if (playing != null) {
            AppUtils.setPaddingDp(playing, 8, 3, 8, 3);
        }
        Channel active = currentChannel;
        boolean isPlaying = active != null && channel.channelId == active.channelId;
        if (isPlaying) {
            playing.setVisibility(View.VISIBLE);
            playing.setText(AppUtils.localize("channelList.playingBadge", "\u25b6 Playing", "\u25b6 \u64ad\u653e\u4e2d"));
        } else {
            playing.setVisibility(View.GONE);
        }
        int selectedPosition = channelList != null ? channelList.getSelectedItemPosition() : -1;
        boolean focused = channelList != null && channelList.hasFocus() && position == selectedPosition;
        card.setBackgroundResource(focused && isPlaying ? R.drawable.bg_ch_focused_playing
                : focused ? R.drawable.bg_ch_card_focused
                : isPlaying ? R.drawable.bg_ch_playing : R.drawable.bg_ch_card);
        num.setBackgroundResource(!focused && !isPlaying ? R.drawable.bg_ch_num
                : R.drawable.bg_ch_num_focused);
        name.setTypeface(null, isPlaying ? Typeface.BOLD : Typeface.NORMAL);
        int textColor = AppUtils.getColor(card.getContext(), R.color.text);
        int dimColor = AppUtils.getColor(card.getContext(), R.color.text_dim);
        name.setTextColor(textColor);
        num.setTextColor(!focused && !isPlaying ? dimColor : textColor);
    }

    /**
     * Subtitle-only picker for the captions key. It shows a toast if switching is unsupported or
     * there are no tracks. Otherwise it lists Off plus one line per track, checking the track
     * whose index matches the current selection.
     */
    public final void showSubtitleDialog() {
        if (player == null) return;
        if (!player.trackSwitchSupported()) {
            ToastUtil.showToast(this, AppUtils.localize("track.unsupported", "Track switching not supported on this device", "\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301\u5207\u6362\u97f3\u8f68/\u5b57\u5e55"));
            return;
        }
        List<PlayerTrack> tracks = player.subtitleTracks();
        if (tracks.isEmpty()) {
            ToastUtil.showToast(this, AppUtils.localize("track.subNone", "No subtitle track", "\u6ca1\u6709\u5b57\u5e55\u8f68"));
            return;
        }
        CharSequence[] items = new CharSequence[tracks.size() + 1];
        items[0] = AppUtils.localize("track.subOff", "Off", "\u5173\u95ed\u5b57\u5e55");
        int checked = 0;
        int selected = player.selectedSubtitleIndex();
        for (int i = 0; i < tracks.size(); i++) {
            items[i + 1] = trackLabel(tracks.get(i), i + 1, true);
            if (tracks.get(i).index == selected) checked = i + 1;
        }
        String title = AppUtils.localize("track.subTitle", "Subtitle", "\u5b57\u5e55\u9009\u62e9");
        TrackSelectListener listener = new TrackSelectListener(this, tracks, 1);
        if (trackDialog != null && trackDialog.isShowing()) {
            try {
                trackDialog.dismiss();
            } catch (Throwable ignored) {
            }
        }
        trackDialog = AppUtils.showChoiceDialog(this, title, items, checked, listener);
    }

    /**
     * Screen changes re-run the scaled sizing and the surface layout with fresh scale values.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (AppUtils.stale) {
            AppUtils.stale = false;
            AppUtils.resetScales();
        }
        AppUtils.resetScales();
        applyLayoutSizing();
        layoutSurface();
    }

    /**
     * Each static hook is cleared only if it still points here, so a newer activity that has
     * registered keeps its hooks. The current channel is saved as the resume point unless it is
     * synthetic or the catalog is not ready. Dialogs are then closed, the engine is cancelled, all
     * handler posts are removed and the player is released, before PcdnSession releases its
     * sessions and the system UI flags are reset.
     */
    @Override
    public final void onDestroy() {
        Reference activityRef = ActivityTracker.activityRef;
        if (activityRef != null && activityRef.get() == this) {
            ActivityTracker.activityRef = null;
        }
        if (RemoteSession.player == this) {
            RemoteSession.player = null;
        }
        if (AuthEvents.listener == this) {
            AuthEvents.listener = null;
        }
        if (SettingsEvents.listener == this) {
            SettingsEvents.listener = null;
        }
        if (TvList.listener == this) {
            TvList.listener = null;
        }
        if (PushReceiver.target == this) {
            PushReceiver.target = null;
        }
        AppUtils.dismissMenu();
        if (ChannelCatalog.isReady()) {
            Channel channel = currentChannel;
            if (channel != null) {
                long id = channel.channelId;
                if (id != -90001L) {
                    ChannelResumeStore.save(this, id, channel.channelCode, channelIndex);
                }
            }
        }
        AppUtils.dismissDialog(this);
        Dialog pending = AppUtils.noticeDialog;
        AppUtils.noticeDialog = null;
        if (pending != null) {
            try {
                if (pending.isShowing()) {
                    pending.dismiss();
                }
            } catch (Throwable ignored) {
            }
        }
        if (trackDialog != null && trackDialog.isShowing()) {
            try {
                trackDialog.dismiss();
            } catch (Throwable ignored) {
            }
        }
        trackDialog = null;
        LivePlayEngine engine = liveEngine;
        if (engine != null) {
            engine.cancel();
        }
        handler.removeCallbacks(playStallTask);
        handler.removeCallbacks(bufferHideTask);
        cancelSidebarEnter();
        handler.removeCallbacksAndMessages(null);
        MsPlayer p = player;
        if (p != null) {
            p.release();
            player = null;
        }
        PcdnSession.releaseAllSync();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        super.onDestroy();
    }

    /**
     * Leaving the screen stops playback and marks a replay for the next resume. The remote, auth,
     * settings and push hooks are cleared if they point here; ActivityTracker and the TvList
     * listener stay set.
     */
    @Override
    public final void onStop() {
        super.onStop();
        handler.removeCallbacks(keyLongPressTask);
        resumeFromBackground = true;
        MsPlayer p = player;
        if (p != null) {
            p.stop();
        }
        if (RemoteSession.player == this) {
            RemoteSession.player = null;
        }
        if (AuthEvents.listener == this) {
            AuthEvents.listener = null;
        }
        if (SettingsEvents.listener == this) {
            SettingsEvents.listener = null;
        }
        if (PushReceiver.target == this) {
            PushReceiver.target = null;
        }
    }

    /**
     * Touch goes to the gesture detector unless a splash, dialog or menu is up. Errors are
     * reported and the event falls back to default handling. On release or cancel, the gesture
     * fields return to their idle values.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        try {
            if (gestureDetector != null && !isSplashBlocking() && !AppUtils.isDialogShowing() && !AppUtils.isMenuShowing()) {
                gestureDetector.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // gesture mode 3 drags the seek bar; commit the position shortly after release
                    if (gestureMode == 3 && isSeekVisible()) {
                        handler.removeCallbacks(seekRepeatTask);
                        handler.postDelayed(seekRepeatTask, 400L);
                    }
                    gestureMode = 0;
                    gestureStartValue = 0.0F;
                    gestureLastValue = -1.0F;
                }
                return true;
            }
        } catch (Throwable t) {
            AppUtils.reportCrash(this, "PlayerActivity.onTouchEvent", t);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Any interaction while the sidebar is shown restarts its 15000 ms idle timer.
     */
    @Override
    public final void onUserInteraction() {
        super.onUserInteraction();
        if (isSidebarShown()) {
            handler.removeCallbacks(sidebarIdleTask);
            handler.postDelayed(sidebarIdleTask, 15000L);
        }
    }

    /**
     * On gaining focus, if no dialog, menu or track sheet is open, focus goes to the channel list
     * when the sidebar is shown and to the surface otherwise. A key stored by handleIntentExtras
     * is posted now and cleared.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }
        try {
            handler.removeCallbacks(resumeTask);
            focusRetries = 0;
            if (!AppUtils.isDialogShowing() && !AppUtils.isMenuShowing() && !isTrackDialogShowing()) {
                if (isSidebarShown() && channelList != null) {
                    channelList.requestFocus();
                } else if (playerSurface != null) {
                    playerSurface.requestFocus();
                }
            }
            int key = pendingKeyCode;
            if (key > 0) {
                pendingKeyCode = 0;
                handler.post(new ImportResultTask2(key, 1, this));
            }
        } catch (Throwable t) {
            AppUtils.reportCrash(this, "PlayerActivity.onWindowFocusChanged", t);
        }
    }

    /**
     * sidebarEnterTask can be queued on the sidebar and on the handler, so both are cleared, along
     * with any running animation.
     */
    public final void cancelSidebarEnter() {
        if (sidebar != null) {
            sidebar.removeCallbacks(sidebarEnterTask);
            sidebar.animate().cancel();
        }
        handler.removeCallbacks(sidebarEnterTask);
    }

    /**
     * Shows trimmed subtitle text and clears the bitmap subtitle, so only one kind is visible at a
     * time; null or blank text hides the text line.
     */
    public final void showSubtitleText(String text) {
        if (subtitleOverlay == null) {
            return;
        }
        if (text != null && !text.trim().isEmpty()) {
            if (subtitleBitmapOverlay != null) {
                subtitleBitmapOverlay.setVisibility(View.INVISIBLE);
                subtitleBitmapOverlay.setImageDrawable(null);
            }
            subtitleOverlay.setText(text.trim());
            subtitleOverlay.setVisibility(View.VISIBLE);
        } else {
            subtitleOverlay.setVisibility(View.GONE);
            subtitleOverlay.setText("");
        }
    }

    /**
     * Shows the level as a percentage of the stream maximum, rounded down, so 7 of 15 gives 46; a
     * zero maximum shows 0. The overlay hides after 2500 ms, and the timer is re-armed on each
     * change.
     */
    public final void showVolumeOverlay() {
        if (audioManager != null && volumeOverlay != null) {
            if (volumeIcon != null) {
                volumeIcon.setImageResource(R.drawable.ic_volume);
            }
            if (volumeLabel != null) {
                volumeLabel.setText(AppUtils.localize("player.volume", "VOLUME", "\u97f3\u91cf"));
            }
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int percent;
            if (max > 0) {
                percent = current * 100 / max;
            } else {
                percent = 0;
            }
            volumeBar.setProgress(percent);
            volumeValue.setText(String.valueOf(percent));
            volumeOverlay.setVisibility(View.VISIBLE);
            volumeOverlay.bringToFront();
            handler.removeCallbacks(volumeHideTask);
            handler.postDelayed(volumeHideTask, 2500L);
        }
    }

    /**
     * Forces the splash away on user input. With no channels it stays.
     */
    public final void dismissSplashNow() {
        if (!isSplashBlocking()) {
            return;
        }
        if (noChannels()) {
            return;
        }
        splashForced = true;
        maybeRevealSplash();
    }

    public final boolean isSidebarShown() {
        return sidebar != null && sidebar.getVisibility() != View.GONE;
    }

    public final String sourceBadgeText() {
        Channel channel = currentChannel;
        if (channel != null) {
            ArrayList urls = channel.urls;
            if (urls != null && urls.size() > 1) {
                int size = urls.size();
                LivePlayEngine engine = liveEngine;
                int currentLine;
                if (engine != null) {
                    currentLine = engine.currentLine();
                } else {
                    currentLine = 0;
                }
                return AppUtils.localizeFormat("player.sourceBadge", "Src %1$d/%2$d", "\u6e90 %1$d/%2$d",
                        (currentLine < 0 || currentLine >= size ? 0 : currentLine) + 1, size);
            }
        }
        return "";
    }

    /**
     * True when the channel's current source starts with "vod:" in any case, after carriage
     * returns are removed and the text is trimmed. The synthetic push channel and channels without
     * URLs give false, and an out-of-range line falls back to the first URL.
     */
    public final boolean isVodUrl() {
        Channel channel = currentChannel;
        boolean vod = false;
        if (channel != null && channel.channelId != -90001L) {
            ArrayList urls = channel.urls;
            if (urls != null && !urls.isEmpty()) {
                LivePlayEngine engine = liveEngine;
                int currentLine;
                if (engine != null) {
                    currentLine = engine.currentLine();
                } else {
                    currentLine = 0;
                }
                int index = currentLine < 0 || currentLine >= currentChannel.urls.size() ? 0 : currentLine;
                String url = (String) currentChannel.urls.get(index);
                if (url != null) {
                    String trimmed = url.replace("\r", "").trim();
                    if (trimmed.regionMatches(true, 0, "vod:", 0, 4)) {
                        vod = true;
                    }
                }
            }
        }
        return vod;
    }

    public final boolean isSplashBlocking() {
        return splashActive && !splashDismissed;
    }

    /**
     * Only the EPG bar is hidden here, and its lock and pending hide are cleared.
     */
    public final void hideEpgAndMenus() {
        epgLocked = false;
        handler.removeCallbacks(epgHideTask);
        if (epgBar != null) epgBar.setVisibility(View.GONE);
    }

    /**
     * Drives the ring only when its drawable is an AnimationDrawable. Starting is posted to the
     * ring's queue as a UiUpdateTask; stopping happens at once.
     */
    public final void animateBufferRing(boolean start) {
        ImageView ring = bufferRing;
        if (ring == null) {
            return;
        }
        Drawable drawable = ring.getDrawable();
        if (!(drawable instanceof AnimationDrawable)) {
            return;
        }
        AnimationDrawable animation = (AnimationDrawable) drawable;
        if (start) {
            bufferRing.post(new UiUpdateTask((Object) this, (Object) animation, 2));
        } else {
            animation.stop();
        }
    }

    /**
     * Steps the VOD seek target: 0 means back 10 s and any other value forward 30 s, starting from
     * the player position if no target is pending. The target stays between 0 and one second
     * before the end. At 5000 ms, back gives 0; at 50000 ms in a 60000 ms stream, forward gives
     * 59000. The panel opens, the repeat task is armed at 1 s and the hide at 10 s, and both
     * restart on each step.
     */
    public final void seekBy(int direction) {
        if (player != null && videoSeek != null) {
            hideEpgAndMenus();
            handler.removeCallbacks(seekHideTask);
            handler.removeCallbacks(seekRepeatTask);
            if (videoSeek.getVisibility() != View.VISIBLE) {
                videoSeek.setVisibility(View.VISIBLE);
                videoSeek.bringToFront();
            }
            long durationMs = player.durationMs();
            if (seekPositionMs < 0L) {
                seekPositionMs = player.positionMs();
            }
            long pos = seekPositionMs;
            seekPositionMs = direction == 0 ? pos - 10000L : pos + 30000L;
            if (durationMs > 0L) {
                long last = durationMs - 1000L;
                if (seekPositionMs > last) {
                    seekPositionMs = Math.max(0L, last);
                }
            }
            if (seekPositionMs < 0L) {
                seekPositionMs = 0L;
            }
            updateSeekLabels();
            handler.postDelayed(seekRepeatTask, 1000L);
            handler.postDelayed(seekHideTask, 10000L);
        }
    }

    /**
     * Moves the category list to a category holding the channel at the catalog cursor. The current
     * category is kept if it contains the channel, with Favorites judged by membership. Otherwise
     * the first matching category from index 1 is chosen, skipping Favorites and ids that are
     * neither positive nor user categories; failing that, All is chosen.
     */
    public final void selectMatchingCategory() {
        Channel next;
        synchronized (ChannelCatalog.lock) {
            if (ChannelCatalog.cursor != null && !ChannelCatalog.channels.isEmpty()) {
                next = ChannelCatalog.readChannel(ChannelCatalog.cursor);
            } else {
                next = null;
            }
        }
        if (next == null) return;
        if (selectedCategoryIndex >= 0 && selectedCategoryIndex < categories.size()) {
            long currentId = categories.get(selectedCategoryIndex).categoryId;
            if (currentId == -1L) {
                if (UserStore.isFavorite(next.channelId)) {
                    return;
                }
            } else if (next.matchesCategory(currentId)) {
                return;
            }
        }
        for (int i = 1; i < categories.size(); i++) {
            long categoryId = categories.get(i).categoryId;
            if (categoryId != -1L && (categoryId > 0L || UserStore.isCategoryId(categoryId)) && next.matchesCategory(categoryId)) {
                if (selectedCategoryIndex != i) selectCategory(i);
                return;
            }
        }
        if (selectedCategoryIndex != 0) selectCategory(0);
    }

    /**
     * Leaves the loading state: the flag is cleared, the buffer-hide and stall timers are
     * cancelled and the overlay is hidden.
     */
    public final void stopLoading() {
        loadingActive = false;
        handler.removeCallbacks(bufferHideTask);
        handler.removeCallbacks(playStallTask);
        setBuffering(false);
    }

    public final void seekByMs(long deltaMs) {
        if (!pushMode && !isSidebarShown()) {
            Channel channel = currentChannel;
            if (channel != null && channel.channelId != -90001L && RtspSession.current != null) {
                String url;
                if (replaying) {
                    url = timeshiftUrl;
                } else {
                    url = currentUrl;
                }
                if (url != null) {
                    Locale locale = Locale.US;
                    String lower = url.toLowerCase(locale);
                    if (lower.startsWith("rtsp://") || lower.startsWith("rtsps://")) {
                        long currentTimeMillis = System.currentTimeMillis();
                        long serverNow = AppUtils.serverTimeOffset * 1000L + currentTimeMillis;
                        boolean seeking = isControlsVisible();
                        long behindMs = 0L;
                        // On entering, while the controls are still closed, the live URL becomes
                        // the base unless a replay already has one, and an unset position starts
                        // 15 s behind live.
                        if (!seeking) {
                            if (!replaying || timeshiftUrl == null) {
                                timeshiftUrl = currentUrl;
                            }
                            if (timeshiftPositionMs <= 0L) {
                                timeshiftPositionMs = serverNow - 15000L;
                            }
                        }
                        // The window is measured against serverNow, the device clock shifted by
                        // AppUtils.serverTimeOffset. The oldest bound is applied first, then the
                        // newest. A position 20 days back becomes exactly 7 days back, and one
                        // ahead of live becomes 15 s behind it.
                        long target = timeshiftPositionMs += deltaMs;
                        // timeshift window: up to 7 days back, at least 15 s behind live
                        long earliest = serverNow - 604800000L;
                        long latest = serverNow - 15000L;
                        if (target < earliest) {
                            timeshiftPositionMs = earliest;
                        }
                        if (timeshiftPositionMs > latest) {
                            timeshiftPositionMs = latest;
                        }
                        if (videoSeek != null) {
                            hideEpgAndMenus();
                            if (videoSeek.getVisibility() != View.VISIBLE) {
                                videoSeek.setVisibility(View.VISIBLE);
                                videoSeek.bringToFront();
                            }
                            long nowMillis = System.currentTimeMillis();
                            // The seek bar spans the last 24 h. Progress is 1000 minus the lag in
                            // per mille of a day, so 6 h behind gives 750 and anything beyond a
                            // day gives 0.
                            long lag = AppUtils.serverTimeOffset * 1000L + nowMillis - timeshiftPositionMs;
                            if (lag >= 0L) {
                                behindMs = lag;
                            }
                            if (behindMs > 86400000L) {
                                behindMs = 86400000L;
                            }
                            if (videoSeekBar != null) {
                                videoSeekBar.setProgress((int) (1000L - behindMs * 1000L / 86400000L));
                            }
                            if (videoSeekTitle != null) {
                                videoSeekTitle.setText(AppUtils.localize("player.modeShift", "Timeshift", "\u65f6\u79fb"));
                            }
                            TextView tip = videoSeekTip;
                            if (tip != null) {
                                long position = timeshiftPositionMs;
                                String text = "";
                                try {
                                    text = new SimpleDateFormat("MM-dd HH:mm:ss", locale).format(new Date(position));
                                } catch (Throwable ignored) {
                                }
                                tip.setText(text);
                            }
                        }
                        // The tick runs 1 s later and the panel hides after 10 s; both restart on
                        // each step.
                        handler.removeCallbacks(timeshiftTickTask);
                        handler.removeCallbacks(timeshiftHideTask);
                        handler.postDelayed(timeshiftTickTask, 1000L);
                        handler.postDelayed(timeshiftHideTask, 10000L);
                    }
                }
            }
        }
    }

    /**
     * Leaves push mode. For a catalog channel with no different previous channel there is nothing
     * to return to, so the exit prompt runs. Otherwise the last live channel is looked up in All
     * and played. If it is not found, its stored index in All is played, provided the catalog is
     * ready. Example: a push started while channel id 345 played stores 345, which is found and
     * played again.
     */
    public final void returnToLive() {
        hideVideoSeek();
        epgLocked = false;
        pushMode = false;
        updateVodBar();
        updateModeBadge();
        Channel channel = currentChannel;
        if (channel != null) {
            long id = channel.channelId;
            if (id != -90001L) {
                long last = lastChannelId;
                if (last <= 0L || last == id) {
                    handleBackPress();
                    return;
                }
            }
        }
        if (lastChannelId > 0L) {
            ChannelCatalog.selectCategory(0L);
            if (ChannelCatalog.findChannel(lastChannelId)) {
                channelIndex = ChannelCatalog.currentPosition();
                playCurrent(true);
                return;
            }
        }
        if (ChannelCatalog.isReady()) {
            ChannelCatalog.selectCategory(0L);
            ChannelCatalog.setPosition(Math.max(0, lastChannelIndex));
            channelIndex = ChannelCatalog.currentPosition();
            playCurrent(true);
        }
    }

    /**
     * Toggles a favorite while holding the store lock for both the map and the database. A new
     * entry gets a sort value one above the highest existing one: 1 and 4 give 5, and an empty
     * list gives 1. Database failures are logged and the in-memory map is changed anyway. The
     * sidebar idle timer restarts and a toast reports the result. Returns false only for ids of 0
     * or below.
     */
    public final boolean toggleFavorite(long chId) {
        int pos = 0;
        if (chId <= 0L) {
            return false;
        }
        boolean added = false;
        synchronized (UserStore.lock) {
            UserStore.ensureLoaded();
            Long key = chId;
            LinkedHashMap favorites = UserStore.favorites;
            if (!favorites.containsKey(key)) {
                int sort = 1;
                for (Integer existing : (Collection<Integer>) favorites.values()) {
                    if (existing != null && existing.intValue() >= sort) {
                        sort = existing.intValue() + 1;
                    }
                }
                if (UserStore.db != null) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("channel_id", Long.valueOf(chId));
                        values.put("sort", Integer.valueOf(sort));
                        UserStore.db.insert("favlist", null, values);
                    } catch (Throwable t) {
                        AppUtils.logError("UserStore: insert fav failed", t);
                    }
                }
                UserStore.favorites.put(key, sort);
                added = true;
            } else {
                SQLiteDatabase db = UserStore.db;
                if (db != null) {
                    try {
                        db.delete("favlist", "channel_id=?", new String[]{Long.toString(chId)});
                    } catch (Throwable t) {
                        AppUtils.logError("UserStore: delete fav failed", t);
                    }
                }
                UserStore.favorites.remove(key);
            }
        }
        handler.removeCallbacks(sidebarIdleTask);
        handler.postDelayed(sidebarIdleTask, 15000L);
        String message;
        if (added) {
            message = AppUtils.localize("channelList.favAdded", "Added to favorites", "\u5df2\u52a0\u5165\u6536\u85cf");
        } else {
            message = AppUtils.localize("channelList.favRemoved", "Removed from favorites", "\u5df2\u53d6\u6d88\u6536\u85cf");
        }
        try {
            ToastUtil.showToast(this, message);
        } catch (Throwable t) {
            PlayLog.warn("Toast failed (likely FD exhaustion): " + t.getMessage());
        }
        // Inside Favorites the list contents have changed, so it is rebuilt. The playing channel
        // keeps its row if it is still a favorite; otherwise the list goes to row 0. In other
        // categories only the favorite marks need redrawing.
        if (ChannelCatalog.currentCategoryId() == -1L) {
            Channel channel = currentChannel;
            long currentId;
            if (channel != null) {
                currentId = channel.channelId;
            } else {
                currentId = 0L;
            }
            ChannelCatalog.selectCategory(-1L);
            if (currentId > 0L && ChannelCatalog.findChannel(currentId)) {
                pos = ChannelCatalog.currentPosition();
                channelIndex = pos;
            } else if (ChannelCatalog.count() > 0) {
                ChannelCatalog.setPosition(0);
            }
            refreshAdapters();
            if (ChannelCatalog.count() > 0) {
                syncChannelSelection(pos);
            }
        } else {
            if (channelAdapter != null) {
                channelAdapter.notifyDataSetChanged();
            }
            refreshChannelRows();
        }
        return true;
    }

    /**
     * Loads EPG data on a background thread, and only for channels with an epgId.
     */
    public final void fetchEpg(Channel channel) {
        if (channel != null) {
            String epgId = channel.epgId;
            if (epgId != null && !epgId.isEmpty()) {
                new Thread(new EpgLoadTask(this, channel, 1), "ms-epg").start();
            }
        }
    }

    /**
     * Takes the sidebar's selected row, then its checked row. It falls back to the playing channel
     * when the sidebar is not visible or no positive id is found.
     */
    public final void toggleFavoriteSelected() {
        long selectedId;
        if (channelList != null && isSidebarVisible()) {
            int pos = channelList.getSelectedItemPosition();
            if (pos < 0) {
                pos = channelList.getCheckedItemPosition();
            }
            selectedId = channelList.getSelectedItemId();
            if (selectedId <= 0L) {
                selectedId = channelIdAt(channelList, pos);
            }
        } else {
            selectedId = 0L;
        }
        if (selectedId <= 0L) {
            Channel channel = currentChannel;
            if (channel != null) {
                selectedId = channel.channelId;
            }
        }
        toggleFavorite(selectedId);
    }

    /**
     * Computes VOD progress twice: in percent for the EPG bar and in per mille for the thin bar.
     * Example: 45000 ms of 180000 gives 25 and 250. Without a duration both are 0. The EPG text
     * shows position/duration, or "0%" when the duration is unknown, and is updated only while the
     * bar is visible.
     */
    public final void updateSeekProgress() {
        long dur = player == null ? 0L : player.durationMs();
        long pos = player == null ? 0L : player.positionMs();
        int ppm = 0;
        int perm = 0;
        if (dur > 0L) {
            ppm = (int) (100L * pos / dur);
            if (ppm < 0) ppm = 0;
            if (ppm > 100) ppm = 100;
            perm = (int) (1000L * pos / dur);
            if (perm < 0) perm = 0;
            if (perm > 1000) perm = 1000;
        }
        progressPercent = ppm;
        if (vodBar != null) {
            vodBar.setVisibility(View.VISIBLE);
            vodBar.setProgress(perm);
        }
        if (epgProgress != null && epgBar != null && epgBar.getVisibility() == View.VISIBLE) {
            epgProgress.setProgress(ppm);
            if (epgProgressPercent != null) {
                epgProgressPercent.setText(dur > 0L
                        ? formatTime(pos) + "/" + formatTime(dur)
                        : "0%");
            }
        }
    }

    public final boolean isTrackDialogShowing() {
        return trackDialog != null && trackDialog.isShowing();
    }

    /**
     * Setup errors are caught and passed to reportCrash rather than propagated.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            initViews();
        } catch (Throwable t) {
            AppUtils.reportCrash(this, "PlayerActivity.onCreate", t);
        }
    }

    /**
     * Handles pointer devices when no splash, dialog or menu is up. A vertical wheel zaps when the
     * sidebar is hidden and push mode is off, with scroll up going to the previous channel. The
     * secondary button acts as back. Errors are reported.
     */
    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        try {
            if (event != null && (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 && !isSplashBlocking()
                    && !AppUtils.isDialogShowing() && !AppUtils.isMenuShowing()) {
                int actionMasked = event.getActionMasked();
                if (actionMasked == MotionEvent.ACTION_SCROLL) {
                    float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    if (scroll != 0.0F && !isSidebarShown() && !pushMode && !noChannels()) {
                        switchChannel(scroll > 0.0F ? directionSign(-1) : directionSign(1));
                        return true;
                    }
                }
                if (Build.VERSION.SDK_INT >= 23 && actionMasked == MotionEvent.ACTION_BUTTON_PRESS
                        && event.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    return true;
                }
            }
        } catch (Throwable t) {
            AppUtils.reportCrash(this, "PlayerActivity.onGenericMotionEvent", t);
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Any exception in key handling is reported, and the key counts as consumed.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            return handleKeyDown(keyCode, event);
        } catch (Throwable t) {
            AppUtils.reportCrash(this, "PlayerActivity.onKeyDown", t);
            return true;
        }
    }

    /**
     * setIntent makes later getIntent calls see the new extras, and handleIntentExtras removes
     * them after acting on them.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            setIntent(intent);
        }
        handleIntentExtras(intent);
    }

    /**
     * resumeTask is cancelled so it does not run after the activity leaves the foreground.
     */
    @Override
    public final void onPause() {
        foregroundActive = false;
        handler.removeCallbacks(resumeTask);
        super.onPause();
    }

    /**
     * A result for request code 4711 retries the rescan, which checks storage access again itself.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4711) {
            startRescan();
        }
    }

    /**
     * Resume work is wrapped so that an error is reported instead of propagated.
     */
    @Override
    public final void onResume() {
        super.onResume();
        try {
            resumeInternal();
        } catch (Throwable t) {
            AppUtils.reportCrash(this, "PlayerActivity.onResume", t);
        }
    }
}
