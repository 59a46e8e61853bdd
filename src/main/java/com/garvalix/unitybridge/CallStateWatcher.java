/*
 * Listens to the phone's call state through TelephonyManager and turns each change into one of
 * three strings for a callback. Static fields hold the single active listener and its
 * TelephonyManager, so only one registration can exist at a time. register must succeed before
 * unregister has anything to stop.
 */
package com.garvalix.unitybridge;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * CallStateWatcher
 *
 * ---------------------------------------------------------
 * ◆ 用途：
 *   监听电话状态（振铃、接听、空闲），
 *   并将状态变化以字符串形式通过 callback 回调给外部。
 *
 * ---------------------------------------------------------
 * ◆ API 特性：
 *   - 单例注册模式：仅允许一个 PhoneStateListener 存在。
 *   - register(callback)：
 *       注册电话状态监听；
 *       当系统电话状态变化时，自动调用 callback.onCallback(state)。
 *   - unregister()：
 *       注销监听。
 *
 * ---------------------------------------------------------
 * ◆ 返回值：
 *   - "ok"：注册成功
 *   - "fail;原因"：失败（带错误码）
 *
 * ---------------------------------------------------------
 * ◆ 使用方式：
 *   CallStateWatcher.register(callback -> Log.i("call", callback));
 *   CallStateWatcher.unregister();
 *
 */

@SuppressWarnings("deprecation")
public class CallStateWatcher {
    private static boolean sRegistered = false;
    private static TelephonyManager   sTel;
    private static PhoneStateListener sListener;

    public static String register(UnityCallback unityCallback) {
        if (sRegistered) return "fail;already_registered";

        Context ctx = AppUtils.getAppContext();
        if (ctx == null || unityCallback == null) return "fail;param_null";

        int perm = ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        // Without READ_PHONE_STATE nothing is registered.
        if (perm != PackageManager.PERMISSION_GRANTED)
            return "fail;need_permission";

        sTel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a telephony service gets "fail;no_telephony" before any listener is
        // built.
        if (sTel == null) return "fail;no_telephony";

        sListener = new PhoneStateListener() {
            // The incoming number argument is ignored, and only the state code is used.
            @Override public void onCallStateChanged(int state, String incoming) {
                String s;
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK: s = "offhook"; break;
                    case TelephonyManager.CALL_STATE_RINGING:  s = "ringing";  break;
                    // Any state other than off-hook or ringing, including CALL_STATE_IDLE, is
                    // reported as "idle".
                    default:                                   s = "idle";     break;
                }
                unityCallback.onCallback(s);
            }
        };

        try {
            sTel.listen(sListener, PhoneStateListener.LISTEN_CALL_STATE);
            // The flag is set only after listen returns, so if listen throws, register can still
            // be called again.
            sRegistered = true;
            return "ok";
        } catch (Throwable e) {
            return "fail;" + e.getClass().getSimpleName();
        }
    }

    public static void unregister() {
        if (!sRegistered || sTel == null || sListener == null) return;
        try {
            sTel.listen(sListener, PhoneStateListener.LISTEN_NONE);
        } catch (Throwable ignored) {}
        // The flag is cleared even if listen throws, so a later register can install a fresh
        // listener.
        sRegistered = false;
    }
}
