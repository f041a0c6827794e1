/*
 * Passes any broadcast it receives to AppUtils.onBoot with the application context. It does
 * nothing when the context is null and never checks the intent's action.
 */
package com.galnotor.live;

import app.util2.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机自启动广播接收器
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 空指针保护
        if (context != null) {
            AppUtils.onBoot(context.getApplicationContext());
        }
    }
}
