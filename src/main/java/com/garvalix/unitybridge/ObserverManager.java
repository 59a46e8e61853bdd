/*
 * Watches a Settings.Global key and sends its current string value to a callback whenever the
 * value may have changed. register builds one reader task and shares it three ways: a
 * ContentObserver on the key's URI, AppResumeDispatcher so the value is read again whenever any
 * activity resumes, and an immediate post to the main thread. unregister removes both the
 * dispatcher task and the observer. The map is keyed by setting name and allows one registration
 * per key.
 */
package com.garvalix.unitybridge;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * ObserverManager
 *
 * ---------------------------------------------------------
 * ◆ 用途：
 *   通用的 Android Settings.Global 键监听器。
 *   用于监听当前 Android 系统的省电模式、刷新率等 Settings.Global.XXX 变化，
 *   （刷新率等没相应 BROADCAST ACTION 的参数）
 *
 * ---------------------------------------------------------
 * ◆ API 特性：
 *   - register(key, callback)：监听 Settings.Global 中的任意键；
 *   - unregister(key)：按 key 反注册。
 *
 * ---------------------------------------------------------
 * ◆ 返回值：
 *   - "ok"：注册/注销成功
 *   - "fail;原因"：失败（带错误码）
 *
 * ---------------------------------------------------------
 * ◆ 线程模型：
 *   - 回调在 ContentObserver 内部的线程触发；
 *   - unregister() 可跨线程调用。
 *
 * ---------------------------------------------------------
 * ◆ 使用方式：
 *   ObserverManager.register(
 *       Settings.Global.POWER_SAVING_MODE,
 *       (v) -> Log.i("util", "power save=" + v));
 */

public class ObserverManager {
    private static final String TAG = "ObserverManager";

    private static final ConcurrentHashMap<String, ContentObserver> sObservers = new ConcurrentHashMap<>();

    public static String register(String key, UnityCallback callback) {
        Context ctx = AppUtils.getAppContext();
        if (ctx == null || key == null || callback == null)
            return "fail;param_null";

        // 同Key已注册：直接报错
        if (sObservers.containsKey(key))
            return "fail;already_registered";

        final ContentResolver resolver = ctx.getContentResolver();

        // 读值并安全通知（避免NPE/异常影响）
        Runnable notifyCurrentValue = () -> {
            // The callback gets null when the key is unset or reading fails, so callers must
            // accept null.
            String value = null;
            try {
                value = Settings.Global.getString(resolver, key);
            } catch (Throwable ignored) {
                // 兜底保护，读取失败时回调 null
            }
            callback.onCallback(value);
        };

        // 创建ContentObserver
        ContentObserver obs = new ContentObserver(null) {
            // With a null Handler, onChange runs on the thread that delivers the change
            // notification, not on the main thread.
            @Override public void onChange(boolean selfChange, Uri uri) {
                Log.d(TAG, "onChange selfChange=" + selfChange + " uri=" + uri);
                notifyCurrentValue.run();
            }
        };

        try {
            // 注册到具体 Uri（Global 对应的 Uri）
            Uri uri = Settings.Global.getUriFor(key);
            // notifyDescendants is false, so only the exact URI for this key triggers onChange.
            resolver.registerContentObserver(uri, /* notifyDescendants= */ false, obs);
            // The map entry and the resume task are added only after the observer registers, so if
            // registerContentObserver throws, neither is recorded.
            sObservers.put(key, obs);

            // 注册回切前台时依然检测目标状态
            AppResumeDispatcher.add(key, notifyCurrentValue);
            // 立即回调一次当前值（post 到主线程）
            new Handler(Looper.getMainLooper()).post(notifyCurrentValue);

            // From here the callback fires in three ways: once on the main thread soon after this
            // call, on each change, and on each activity resume.
            return "ok";
        } catch (Throwable e) {
            Log.e(TAG, "registerContentObserver failed for key: " + key, e );
            return "fail;" + e.getClass().getSimpleName();
        }

    }

    public static String unregister(String key) {
        Context ctx = AppUtils.getAppContext();
        if (ctx == null || key == null)
            return "fail;param_null";

        ContentObserver obs = sObservers.remove(key);
        if (obs == null)
            return "fail;not_found";

        // 同时移除回切前台时的检测任务
        AppResumeDispatcher.remove(key);

        try {
            ctx.getContentResolver().unregisterContentObserver(obs);
            return "ok";
        } catch (Throwable e) {
            Log.e(TAG, "unregisterContentObserver failed for key: " + key, e);
            return "fail;" + e.getClass().getSimpleName();
        }
    }
}
