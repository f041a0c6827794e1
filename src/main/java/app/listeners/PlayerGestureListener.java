/*
 * Turns touch gestures on the player into actions on PlayerActivity, keeping per-gesture state in
 * the activity's gestureMode, gestureStartValue and gestureLastValue fields. onDown resets that
 * state. The first onScroll that moves 12 px or more on an axis then fixes gestureMode for the
 * rest of the drag: 1 volume, 2 brightness, 3 seek, -1 ignored. Most gestures do nothing while the
 * sidebar is shown, and double-tap and fling do nothing on phones.
 */
package app.listeners;

import android.os.Handler;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.config.Channel;
import app.util2.AppUtils;
import app.util2.ToastUtil;

import com.hd.zhibo.R;
import com.galnotor.live.ui.PlayerActivity;

// 播控区手势：双击切画面比例 / 单击呼出菜单 / 横滑快进快退 / 竖滑调音量或亮度 / 快滑切频
public final class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PlayerActivity activity;
    public PlayerGestureListener(PlayerActivity activity) { this.activity = activity; }
    /**
     * Cycles the aspect ratio 16:9, then 4:3, then orig, then back to 16:9; any other stored value
     * restarts at 16:9. Settings are reapplied at once when a player exists, and a toast names the
     * new mode.
     */
    public final boolean onDoubleTap(MotionEvent e) {
        PlayerActivity act = activity;
        if(!act.isSidebarShown() && !AppUtils.isPhone(act)) {
            String currentMode = AppUtils.getAspectRatio(act);
            String nextMode;
            if("16:9".equals(currentMode)) {
                nextMode = "4:3";
            } else if("4:3".equals(currentMode)) {
                nextMode = "orig";
            } else {
                nextMode = "16:9";
            }
            AppUtils.setAspectRatio(act, nextMode);
            if(act.player != null) act.player.applySettings();
            String msg = "16:9".equals(nextMode) ? "16:9" : ("4:3".equals(nextMode) ? "4:3" : AppUtils.localize("player.aspectOrig", "Original", "原始"));
            ToastUtil.showToast(act, AppUtils.localize("player.aspect", "Aspect: ", "画面比例：") + msg);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returning true here lets GestureDetector deliver the later scroll and fling events of this
     * touch. gestureLastValue -1 marks that the brightness has not been read yet for this gesture.
     */
    public final boolean onDown(MotionEvent e) {
        PlayerActivity act = activity;
        act.gestureMode = 0;
        act.gestureStartValue = 0.0F;
        act.gestureLastValue = -1.0F;
        return true;
    }
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean ret = false;
        if(e1 != null && e2 != null) {
            PlayerActivity act = activity;
            if(!act.isSidebarShown() && !act.isVodPlayback()) {
                if(AppUtils.isPhone(act)) {
                    ret = false;
                } else {
                    float dx = e2.getX() - e1.getX();
                    float dy = e2.getY() - e1.getY();
                    // A fling switches channel only if it is mostly vertical (|dy| over 1.5 times
                    // |dx|) and faster than 800 px/s. For example, dx 100, dy -200 and velocityY
                    // -1200 qualify; since dy is negative (upward), 1 goes to directionSign.
                    // Flings do nothing during VOD playback.
                    if(Math.abs(dy) > Math.abs(dx) * 1.5F && Math.abs(velocityY) > 800.0F) {
                        ret = true;
                        act.switchChannel(act.directionSign(dy < 0.0F ? 1 : -1));
                        act.showEpg(act.currentChannel);
                    } else {
                        ret = false;
                    }
                }
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        if(e1 != null && e2 != null) {
            PlayerActivity act = activity;
            if(act.isSidebarShown()) return false;
            if(act.gestureMode == 0) {
                float adx = Math.abs(e2.getX() - e1.getX());
                float ady = Math.abs(e2.getY() - e1.getY());
                if(adx < 12.0F && ady < 12.0F) return false;  // 位移小，尚未定向
                int dir;
                // Direction is chosen once per gesture. It is horizontal if |dx| is over 1.3 times
                // |dy|; that gives seek (3) only for VOD with a known duration, else -1, which
                // makes later events return false. Vertical drags split on the start x against
                // half the surface width (the display width if the surface has no width): the
                // right half is volume (1), the left half brightness (2).
                if(adx > ady * 1.3F) {
                    dir = act.isVodPlayback() && act.player != null && act.player.durationMs() > 0 ? 3 : -1;
                } else if(e1.getX() > (float)(act.playerSurface != null && act.playerSurface.getWidth() > 0
                            ? act.playerSurface.getWidth() : act.getResources().getDisplayMetrics().widthPixels) / 2.0F) {
                    dir = 1;
                } else {
                    dir = 2;
                }
                act.gestureMode = dir;
            }
            if(act.gestureMode != 1) {
                Handler mainHandler = act.handler;
                if(act.gestureMode == 2) {
                    // The starting brightness is read once per gesture. A negative window value
                    // means none is set, so the system setting (0 to 255) is scaled to 0.01 to 1;
                    // for example 128 gives about 0.50. If reading fails, 0.5 is used.
                    if(act.gestureLastValue < 0.0F) {
                        float cur = act.getWindow().getAttributes().screenBrightness;
                        if(!(cur >= 0.0F)) {
                            float sys = 0.5F;
                            try {
                                int sysVal = Settings.System.getInt(act.getContentResolver(), "screen_brightness", 128);
                                sys = Math.max(0.01F, Math.min(1.0F, (float)sysVal / 255.0F));
                            } catch (Throwable vp) {
                                sys = 0.5F;
                            }
                            cur = sys;
                        }
                        act.gestureLastValue = cur;
                    }
                    float h = (float)(act.playerSurface != null && act.playerSurface.getHeight() > 0
                        ? act.playerSurface.getHeight() : act.getResources().getDisplayMetrics().heightPixels);
                    // dy is the previous y minus the new y, so dragging up brightens. A drag of
                    // one full surface height moves the brightness by 1.0, clamped to 0.01 to 1.
                    act.gestureLastValue += dy / h;
                    if(act.gestureLastValue < 0.01F) act.gestureLastValue = 0.01F;
                    if(act.gestureLastValue > 1.0F) act.gestureLastValue = 1.0F;
                    float bright = act.gestureLastValue;
                    try {
                        WindowManager.LayoutParams togetherLabel2 = act.getWindow().getAttributes();
                        togetherLabel2.screenBrightness = bright;
                        act.getWindow().setAttributes(togetherLabel2);
                    } catch (Throwable vp) {}
                    int pct = Math.round(act.gestureLastValue * 100.0F);
                    // The volume overlay is reused with the brightness icon and label to show a
                    // percent. Each event restarts the 2.5 s hide timer.
                    if(act.volumeOverlay != null) {
                        if(act.volumeIcon != null) act.volumeIcon.setImageResource(R.drawable.ic_brightness);
                        if(act.volumeLabel != null) act.volumeLabel.setText(AppUtils.localize("player.brightness", "BRIGHTNESS", "亮度"));
                        if(act.volumeBar != null) act.volumeBar.setProgress(pct);
                        if(act.volumeValue != null) act.volumeValue.setText(String.valueOf(pct));
                        act.volumeOverlay.setVisibility(View.VISIBLE);
                        act.volumeOverlay.bringToFront();
                        mainHandler.removeCallbacks(act.volumeHideTask);
                        mainHandler.postDelayed(act.volumeHideTask, 2500L);
                    }
                    return true;
                } else if(act.gestureMode != 3) {
                    return false;
                } else {
                    // dx is this event's own step (last x less new x), so a drag right seeks forward.
                    float sdx = -dx;
                    if(act.player != null && act.videoSeek != null) {
                        long dur = act.player.durationMs();
                        if(dur > 0L) {
                            // A negative seekPositionMs means no seek is pending, so it starts from
                            // the current position.
                            if(act.seekPositionMs < 0L) act.seekPositionMs = act.player.positionMs();
                            int width2 = act.playerSurface != null && act.playerSurface.getWidth() > 0
                                ? act.playerSurface.getWidth() : act.getResources().getDisplayMetrics().widthPixels;
                            // Seeking maps one full surface width to the whole duration. For
                            // example, a 10 px step right on a 1000 px surface with a 3,600,000 ms
                            // duration adds 36,000 ms. The target is clamped to 0 through dur
                            // minus 1000.
                            act.seekPositionMs += (long)(sdx / (float)width2 * dur);
                            if(act.seekPositionMs < 0L) act.seekPositionMs = 0L;
                            if(act.seekPositionMs > dur - 1000L) act.seekPositionMs = Math.max(0L, dur - 1000L);
                            act.hideEpgAndMenus();
                            if(act.videoSeek.getVisibility() != View.VISIBLE) {
                                act.videoSeek.setVisibility(View.VISIBLE);
                                act.videoSeek.bringToFront();
                            }
                            // The seek bar stays visible until 10 s after the last move.
                            // seekPositionMs is only accumulated here and is not applied to the
                            // player in this method.
                            mainHandler.removeCallbacks(act.seekHideTask);
                            mainHandler.postDelayed(act.seekHideTask, 10000L);
                            act.updateSeekLabels();
                        }
                    }
                    return true;
                }
            } else {
                // Vertical distance accumulates, and each full swipeStepPx changes the volume by
                // one step while the remainder is kept. For example, with a step of 40 and 95 px
                // of upward travel, the volume goes up two steps and 15 px carries over.
                act.gestureStartValue += dy;
                while(act.gestureStartValue >= act.swipeStepPx) {
                    act.gestureStartValue -= act.swipeStepPx;
                    act.adjustVolume(1);
                }
                while(act.gestureStartValue <= (float)(-act.swipeStepPx)) {
                    act.gestureStartValue += act.swipeStepPx;
                    act.adjustVolume(-1);
                }
                return true;
            }
        } else {
            return false;
        }
    }
    /**
     * A single tap is handled in priority order: close the sidebar, else close the seek bar, else
     * act on where the tap landed.
     */
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        PlayerActivity act = activity;
        if(act.isSidebarShown()) {
            act.hideSidebar();
            return true;
        } else if(act.isSeekVisible()) {
            act.hideVideoSeek();
            return true;
        } else {
            // Taps at or left of edgeSizePx open the side or phone menu.
            if(e.getX() <= act.edgeSizePx) {
                if(AppUtils.isPhone(act)) {
                    AppUtils.showPhoneMenu(act);
                } else {
                    act.openChannelPanel();
                }
            } else if(act.epgBar != null && act.epgBar.getVisibility() == View.VISIBLE) {
                act.hideEpgAndMenus();
            } else {
                Channel lastChannel = act.currentChannel;
                if(lastChannel != null) {
                    act.epgLocked = true;
                    act.showEpg(lastChannel);
                }
            }
            return true;
        }
    }
}
