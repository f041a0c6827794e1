package com.galnotor.live.user;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * The "desktop remote": an accessibility service that performs the LAN page's remote keys while
 * another app is in front. Only keys that have a global action can be performed.
 */
public final class LanInputService extends AccessibilityService {
    public static volatile LanInputService instance;

    @Override
    protected void onServiceConnected() {
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    public boolean handleKeyCode(int keyCode) {
        int action;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: action = GLOBAL_ACTION_BACK; break;
            case KeyEvent.KEYCODE_HOME: action = GLOBAL_ACTION_HOME; break;
            case KeyEvent.KEYCODE_APP_SWITCH: action = GLOBAL_ACTION_RECENTS; break;
            case KeyEvent.KEYCODE_NOTIFICATION: action = GLOBAL_ACTION_NOTIFICATIONS; break;
            case KeyEvent.KEYCODE_DPAD_UP: action = Build.VERSION.SDK_INT >= 33 ? GLOBAL_ACTION_DPAD_UP : -1; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: action = Build.VERSION.SDK_INT >= 33 ? GLOBAL_ACTION_DPAD_DOWN : -1; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: action = Build.VERSION.SDK_INT >= 33 ? GLOBAL_ACTION_DPAD_LEFT : -1; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: action = Build.VERSION.SDK_INT >= 33 ? GLOBAL_ACTION_DPAD_RIGHT : -1; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: action = Build.VERSION.SDK_INT >= 33 ? GLOBAL_ACTION_DPAD_CENTER : -1; break;
            default: action = -1;
        }
        return action >= 0 && performGlobalAction(action);
    }
}
