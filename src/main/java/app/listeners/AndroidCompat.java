/*
 * Thin static wrappers that send calls to newer Android platform APIs through one class. They
 * cover starting a foreground service, abandoning audio focus with a request object, turning off
 * the default focus highlight on a view or edit field, and registering a receiver. Each method
 * passes its arguments on unchanged.
 */
package app.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;

import media.AppReceiver;

import com.galnotor.live.App;

/**
 * 较新平台 API 的调用封装。
 */
public abstract class AndroidCompat {
    public static void startForegroundService(Context app, Intent intent) {
        app.startForegroundService(intent);
    }

    public static void abandonAudioFocus(AudioManager audio, AudioFocusRequest req) {
        audio.abandonAudioFocusRequest(req);
    }

    public static void disableFocusHighlight(View v) {
        v.setDefaultFocusHighlightEnabled(false);
    }

    public static void disableEditFocusHighlight(EditText et) {
        et.setDefaultFocusHighlightEnabled(false);
    }

    public static void registerAppReceiver(App app, AppReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED stops this receiver from getting broadcasts sent by other apps.
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
