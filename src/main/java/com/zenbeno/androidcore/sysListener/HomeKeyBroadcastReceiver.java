/*
 * Logs the reason extra of each close-system-dialogs broadcast, then matches it, ignoring case,
 * against the home-key and recent-apps values.
 */
package com.zenbeno.androidcore.sysListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenbeno.androidcore.log.DefalutLogger;

/**
 * 监听home键的广播
 *
 */

public class HomeKeyBroadcastReceiver extends BroadcastReceiver {
    /**
     * Extra key that holds why system dialogs are closing; the two constants below are the values
     * compared against it.
     */
    static final String SYSTEM_REASON = "reason";
    static final String SYSTEM_HOME_KEY = "homekey";
    static final String SYSTEM_RECENT_APPS = "recentapps";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // 如果是广播消息
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            // 获取广播消息的原因
            String reason = intent.getStringExtra(SYSTEM_REASON);
            DefalutLogger.getInstance().OnInfo("home key reason=" + reason);
            // Calling equalsIgnoreCase on the constant means a missing reason (null) matches
            // neither branch instead of throwing.
            if (SYSTEM_HOME_KEY.equalsIgnoreCase(reason)) {
                // 短按下Home按钮
            } else if (SYSTEM_RECENT_APPS.equalsIgnoreCase(reason)) {
                // 长按下Home按钮
            }
        }
    }

}
