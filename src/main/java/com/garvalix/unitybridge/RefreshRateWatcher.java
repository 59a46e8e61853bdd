/*
 * Holds one caller-supplied DisplayManager listener and reports the rounded refresh rates of
 * displays 0 and 1 as a "rate0/rate1" string. register stores the DisplayManager in a static field
 * that getRefreshRates also reads. Rates are therefore only available between register and
 * unregister, and at other times both values are -1.
 */
package com.garvalix.unitybridge;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * RefreshRateWatcher
 *
 * ---------------------------------------------------------
 * ◆ 用途：
 *   监听系统显示变化，并提供返回两个屏幕的帧率的 API。
 *
 * ---------------------------------------------------------
 * ◆ API 特性：
 *   - register(listener)：
 *       注册显示监听器。
 *   - getRefreshRates()：
 *       获取主副屏刷新率。
 *   - unregister()：
 *       取消注册。
 *
 * ---------------------------------------------------------
 * ◆ 返回值：
 *   - "ok"：注册成功
 *   - "fail;原因"：失败（带错误码）
 *
 */

public class RefreshRateWatcher {
    private static final String TAG = "RefreshRateWatcher";

    private static boolean sRegistered;
    private static DisplayManager sDisplayManager;
    private static DisplayManager.DisplayListener sDisplayListener;
    private static UnityCallback sCallback;

    /** 注册显示监听器，只允许注册一个。*/
    public static String register(DisplayManager.DisplayListener listener) {
        if (sRegistered) return "fail;already_registered";

        Context ctx = AppUtils.getAppContext();
        if (ctx == null || listener == null) return "fail;param_null";

        sDisplayManager = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        if (sDisplayManager == null) return "fail;display_manager_null";

        sDisplayListener = listener;
        // A null Handler makes DisplayManager call the listener on the calling thread's looper.
        sDisplayManager.registerDisplayListener(sDisplayListener, null);

        sRegistered = true;
        return "ok";
    }

    public static void unregister() {
        if (!sRegistered) return;
        try {
            if (sDisplayManager != null && sDisplayListener != null) {
                sDisplayManager.unregisterDisplayListener(sDisplayListener);
            }
        } catch (Throwable ignored) {}
        // The fields are cleared even if unregistering throws, so the next register starts fresh.
        sDisplayListener = null;
        sDisplayManager = null;
        sRegistered = false;
    }

    /** 返回显示 ID 0 / 1 的刷新率（四舍五入，未知为 -1）。*/
    public static String getRefreshRates() {
        int rate0 = -1, rate1 = -1;
        if (sDisplayManager != null) {
            for (Display d : sDisplayManager.getDisplays()) {
                int id = d.getDisplayId();
                // Rounds the current mode's rate, so 59.94 becomes 60 and 120.0 stays 120.
                int r = Math.round(d.getMode().getRefreshRate());
                // Displays with other ids are skipped, so with only the default display at 60 Hz
                // the result is "60/-1".
                if (id == Display.DEFAULT_DISPLAY) rate0 = r;
                else if (id == 1) rate1 = r;
            }
        }
        return rate0 + "/" + rate1;
    }
}
