/*
 * Reacts to a broadcast by reading the device's connectivity state and showing short toasts. It
 * warns when there is no active network, or when that network is neither connected nor connecting.
 * It then shows the type names of the active and mobile networks when they are present.
 */
package com.zenbeno.androidcore.sysListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * 网络状态监听类
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        /**
         * 获取连接管理器
         */
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        /**
         * 活跃网络
         */
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        /**
         * getNetWorkInfo  需要权限 ACCESS_NETWORK_STATE
         * 获取移动数据连接对象
         */
        NetworkInfo mobNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A null active network also counts as disconnected. A present but disconnected network
        // shows both this warning and its type.
        if (activeNetInfo == null || !activeNetInfo.isConnectedOrConnecting()) {
            //未连接
            Toast.makeText(context, "网络被断开，请检查网络！", Toast.LENGTH_SHORT).show();
        }
        if (activeNetInfo != null) {
            Toast.makeText(context,
                    "Active Network Type : " + activeNetInfo.getTypeName(),
                    Toast.LENGTH_SHORT).show();
        }
        // The mobile network is reported whether or not it is the active one, so one broadcast can
        // show up to three toasts.
        if (mobNetInfo != null) {
            Toast.makeText(context, "Mobile Network Type : " + mobNetInfo.getTypeName(),
                    Toast.LENGTH_SHORT).show();
        }
    }

}
