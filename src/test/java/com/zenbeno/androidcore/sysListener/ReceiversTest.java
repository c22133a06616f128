/*
 * Sends system broadcasts to the sysListener receivers registered on the Robolectric application,
 * then checks their toasts and log lines. Delivery is queued on the main looper, so broadcast
 * idles it after sending.
 */
package com.zenbeno.androidcore.sysListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenbeno.androidcore.log.BaseLogger;
import com.zenbeno.androidcore.log.DefalutLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectionChangeToastsTheNetworkTypesOrTheLostConnection() {
        // Registered with an explicit exported flag, as recent Android versions ask of dynamically
        // registered receivers.
        app.registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                Context.RECEIVER_EXPORTED);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With Robolectric's default network, one broadcast gives two toasts, naming the active
        // type and the mobile type, and not the fixed text checked below.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("Active Network Type : " + manager.getActiveNetworkInfo().getTypeName()));
        assertTrue(ShadowToast.showedToast("Mobile Network Type : "
                + manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getTypeName()));
        assertFalse(ShadowToast.showedToast("网络被断开，请检查网络！"));

        // With no active network the fixed text is shown. The count rises by one for it, plus one
        // more only if mobile network info still exists, so it ends at 3 or 4.
        shadowOf(manager).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? 3 : 4, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("网络被断开，请检查网络！"));
    }

    @Test
    public void homeKeyLogsTheCloseReason() {
        app.registerReceiver(new HomeKeyBroadcastReceiver(), new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS),
                Context.RECEIVER_EXPORTED);
        // INFO must be enabled for the receiver's log line to reach logcat. The level goes back to
        // 0 right after.
        DefalutLogger.getInstance().setLoggerLevel(BaseLogger.INFO);
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        DefalutLogger.getInstance().setLoggerLevel(0);
        // The log line names the reason extra taken from the intent.
        assertEquals("home key reason=homekey", ShadowLog.getLogsForTag("appcore").get(0).msg);
    }
}
