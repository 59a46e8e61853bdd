package com.garvalix.unitybridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用前后台切换调度器
 *
 * ---------------------------------------------------------
 * ◆ 定位：
 * 监听 Unity 主 Activity 的生命周期，当应用从后台切回前台
 * （onActivityResumed）时，统一触发所有已注册的回调任务。
 *
 * ---------------------------------------------------------
 * ◆ 典型用途：
 * - 配合 ObserverManager 或其他监听器使用，用于主动检查目标状态；
 * - 防止系统变更广播丢失或延迟送达，确保前台时状态一致性。
 *
 * ---------------------------------------------------------
 * ◆ 使用模式：
 * 由外部模块（如 ObserverManager）在注册监听器后调用：
 * - add(key, task)     注册回调任务（若不存在则自动初始化）
 * - remove(key)        取消回调任务
 * - shutdown()         主动释放资源（一般由外部在 Unity 退出时调用）
 *
 * ---------------------------------------------------------
 * ◆ 生命周期策略：
 * - 使用惰性初始化（ensureInited）；
 * - 第一次调用 add() 时才注册 LifecycleCallbacks；
 * - 不在析构、不绑定任何 Unity 生命周期；
 * - 调用 shutdown() 后可安全重新初始化。
 *
 * ---------------------------------------------------------
 * ◆ 线程与同步：
 * - 使用 ConcurrentHashMap 管理任务集合；
 * - 初始化与销毁操作通过 synchronized 控制；
 * - 外部多线程安全。
 */
public final class AppResumeDispatcher {
    // ======== 通用监听集合 ========
    /** key → runnable 的线程安全集合。 */
    private static final ConcurrentHashMap<String, Runnable> sListeners = new ConcurrentHashMap<>();

    // ======== 生命周期状态 ========
    /** 生命周期回调实例。 */
    private static Application.ActivityLifecycleCallbacks sLC;
    /** 初始化标志。 */
    private static volatile boolean sInited = false;

    // ======== 内部初始化与回调分发 ========

    /**
     * 延迟初始化逻辑：
     * - 只执行一次；
     * - 如果外部无 key 添加，不会注册回调；
     * - shutdown 后可重新 init。
     */
    private static void ensureInited() {
        // Fast path without the lock; sInited is volatile so a true value seen here means the
        // callbacks were already registered.
        if (sInited) return;

        Context ctx = AppUtils.getAppContext();
        // With no current activity there is nothing to register on; the call returns uninitialised
        // and a later add() retries.
        if (ctx == null) return;

        synchronized (AppResumeDispatcher.class) {
            // A second caller that waited on the lock must not register a duplicate set of
            // callbacks.
            if (sInited) return; // double check

            Application application = (Application) ctx.getApplicationContext();
            sLC = new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityResumed(Activity activity) {
                    // Every resume of any activity runs all tasks on the thread delivering the
                    // callback; the map's iterator tolerates add/remove during the loop.
                    for (Runnable r : sListeners.values()) r.run();
                }
                //noinspection all
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivityCreated(Activity a, Bundle b) {}
                @Override public void onActivityDestroyed(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) {}
            };
            // sInited is set only after registration succeeds, so a throw here leaves the
            // dispatcher retryable.
            application.registerActivityLifecycleCallbacks(sLC);
            sInited = true;
        }
    }

    // ======== 外部API ========

    /**
     * 注册前后台切换时的回调任务。
     *
     * @param key     唯一标识（例如 Settings 项名）
     * @param runnable 任务（在 resume 时触发）
     */
    public static void add(String key, Runnable runnable) {
        if (key == null || runnable == null) return;
        // Initialisation happens before the put, but the task is stored even when ensureInited
        // bailed out for lack of a context, so it sits idle until a later add() succeeds.
        ensureInited();
        // Re-adding an existing key replaces the earlier task instead of running both.
        sListeners.put(key, runnable);
    }

    /**
     * 移除特定回调任务。
     */
    public static void remove(String key) {
        if (key == null) return;
        // Removing a key never tears down the lifecycle callbacks; only shutdown() does.
        sListeners.remove(key);
    }

    /**
     * 手动关闭调度器。
     * - 仅解除生命周期回调；
     * - 清空任务集；
     * - 可安全再次初始化。
     *
     * 通常只需在应用完全退出时调用。
     */
    public static void shutdown() {
        if (!sInited) return;

        Context ctx = AppUtils.getAppContext();
        // Without a context the callbacks cannot be unregistered, so state is left untouched and
        // shutdown becomes a no-op.
        if (ctx == null) return;

        synchronized (AppResumeDispatcher.class) {
            if (!sInited) return;

            Application app = (Application) ctx.getApplicationContext();
            app.unregisterActivityLifecycleCallbacks(sLC);
            sLC = null;
            sListeners.clear();
            // Cleared last so a later add() re-registers from scratch.
            sInited = false;
        }
    }
}
