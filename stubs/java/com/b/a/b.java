// Stand-in for an analytics SDK (obfuscated as com.b.a.b): it records nothing.
package com.b.a;

import android.content.Context;

import java.util.Map;

public final class b {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String event) {
    }

    public static void onEvent(Context context, String event, Map<String, String> values) {
    }
}
