/*
 * Registers one system broadcast receiver per intent action and sends the action string of each
 * received broadcast to a caller-supplied callback. A concurrent map keyed by action holds the
 * live receivers, so unregister can find the exact instance that register created. Both methods
 * return "ok" or a "fail;reason" string instead of throwing.
 */
package com.garvalix.unitybridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * BroadcastManager
 *
 * ---------------------------------------------------------
 * ◆ 用途：
 *   管理 Android 全局广播注册。
 *   相比 ObserverManager（监听设置等非广播类变化），
 *   这里用于监听系统级广播事件，例如：
 *     - ACTION_POWER_SAVE_MODE_CHANGED（省电模式）
 *     - ACTION_TIME_TICK（时间刷新）
 *     - WIFI_STATE_CHANGED / BATTERY_CHANGED 等。
 *
 * ---------------------------------------------------------
 * ◆ API 特性：
 *   - register(action, callback)：
 *       根据 Intent.action 注册系统广播接收器；
 *       收到广播时调用 callback.onCallback(action) 通知外部。
 *   - unregister(action)：
 *       按 action 动态反注册。
 *
 * ---------------------------------------------------------
 * ◆ 设计特点：
 *   - 维护 sReceivers Map 跟踪广播；
 *   - 自动根据 Android 版本切换注册方式；
 *   - 支持动态反注册、运行时安全。
 *
 * ---------------------------------------------------------
 * ◆ 使用方式：
 *   BroadcastManager.register(Intent.ACTION_POWER_SAVE_MODE_CHANGED,
 *       callback -> Log.i("power", callback));
 */

public class BroadcastManager {
    private static final String TAG = "BroadcastManager";
    /**
     * An entry is added only after the system accepts the receiver, so a failed register leaves
     * the action free for another attempt.
     */
    private static final ConcurrentHashMap<String, BroadcastReceiver> sReceivers = new ConcurrentHashMap<>();

    public static String register(String action, UnityCallback callback) {
        Context ctx = AppUtils.getAppContext();
        if (ctx == null || action == null || callback == null)
            return "fail;param_null";

        if (sReceivers.containsKey(action))
            return "fail;already_registered";

        BroadcastReceiver recv = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                // Only the action string is passed on, and intent extras are not read.
                callback.onCallback(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(action);
        try {
            // From Android 14, the flag and the three-argument registerReceiver are looked up and
            // called by reflection with RECEIVER_EXPORTED. Any error there, including an
            // InvocationTargetException that wraps a failure inside registerReceiver, is caught
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                int exported = Context.class.getField("RECEIVER_EXPORTED").getInt(null);
                Context.class.getMethod("registerReceiver",
                                BroadcastReceiver.class, IntentFilter.class, int.class)
                        .invoke(ctx, recv, filter, exported);
            } else {
                ctx.registerReceiver(recv, filter);
            }

            sReceivers.put(action, recv);
            return "ok";
        } catch (Throwable e) {
            Log.e(TAG, "registerReceiver failed for action: " + action, e);
            // Reports the exception's simple class name, so a missing field gives
            // "fail;NoSuchFieldException".
            return "fail;" + e.getClass().getSimpleName();
        }
    }

    public static String unregister(String action) {
        Context ctx = AppUtils.getAppContext();
        if (ctx == null || action == null)
            return "fail;param_null";

        // The entry is removed before unregistering, so even if unregisterReceiver throws, a later
        // call for the same action returns "fail;not_found".
        BroadcastReceiver recv = sReceivers.remove(action);
        if (recv == null)
            return "fail;not_found";

        try {
            ctx.unregisterReceiver(recv);
            return "ok";
        } catch (Throwable e) {
            Log.d(TAG, "unregisterReceiver failed for action: " + action, e);
            return "fail;" + e.getClass().getSimpleName();
        }
    }
}
