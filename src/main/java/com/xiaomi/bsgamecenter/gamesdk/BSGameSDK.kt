/*
 * Holds the process-wide SDK state. initialize stores the listener, registers the lifecycle
 * callbacks, three receivers and a content observer, and starts a heartbeat. release stops the
 * heartbeat, broadcasts termination and unregisters them. The nested callbacks count started
 * activities to detect foreground and background edges, restarting or stopping the heartbeat,
 * broadcasting online or offline and notifying the listener. Every outgoing broadcast goes through
 * sendBroadcastToBSGameCenter, which sends nothing until application is set.
 */
package com.xiaomi.bsgamecenter.gamesdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.xiaomi.bsgamecenter.widget.RoundedToast
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

const val TAG: String = "BSGameSDK"

object BSGameSDK {

    /**
     * Heartbeat period in milliseconds (10 s), passed to delay.
     */
    private val heartbeatInterval = 10000L

    private var handler: Handler? = null

    internal var application: Application? = null

    private var heartbeatJob: Job? = null

    private var eventListener: BSGameEventListener? = null

    private var toastReceiver: ToastReceiver? = null
    private var caseStateReceiver: CaseStateReceiver? = null
    private var antiAddictionReceiver: AntiAddictionReceiver? = null

    private var caseStateObserver: CaseStateObserver? = null

    internal var activityLifecycleCallbacks: BSGameActivityLifecycleCallbacks? = null

    /**
     * 游戏进程启动时，应当尽早调用此函数
     *
     * @param activity 该Activity必须是此进程的第一个Activity，即onCreate中第一时间调用initialize
     * @param eventListener 监听事件
     */
    @JvmStatic
    fun initialize(activity: Activity, eventListener: BSGameEventListener) {
        initializeInternal(activity.application, eventListener)
        // Replays started and resumed for the given activity, so the SDK enters the foreground
        // state and has a top activity straight away.
        activityLifecycleCallbacks?.setInitialActivity(activity)
        sendBroadcastToBSGameCenter(ACTION_SDK_GAME_LAUNCHED)
    }

    /**
     * 游戏进程启动时，应当尽早调用此函数
     *
     * @param application 通常是Application对象。应当尽早注册，保证有注册进度之前的事件不会漏掉
     * @param eventListener 监听事件
     */
    @JvmStatic
    fun initialize(application: Application, eventListener: BSGameEventListener) {
        initializeInternal(application, eventListener)
        sendBroadcastToBSGameCenter(ACTION_SDK_GAME_LAUNCHED)
    }

    /**
     * application is set first because every broadcast depends on it. handler is assigned just
     * above the observer, so the observer is always created here.
     */
    private fun initializeInternal(app: Application, listener: BSGameEventListener) {
        application = app
        eventListener = listener
        activityLifecycleCallbacks = BSGameActivityLifecycleCallbacks()
        app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        handler = Handler(Looper.getMainLooper())
        // 绑定应用
        RoundedToast.bindApplication(app)
        toastReceiver = ToastReceiver().apply { register(app.applicationContext) }
        // 接收Case状态
        caseStateReceiver = CaseStateReceiver(listener).apply { register(app.applicationContext) }
        // 涉及未成年人防沉迷
        antiAddictionReceiver = AntiAddictionReceiver(app.packageName, listener).apply { register(app.applicationContext) }

        handler?.let {
            caseStateObserver = CaseStateObserver(it, app, listener).apply { register(app.contentResolver) }
        }
        // Starts regardless of foreground state. The lifecycle callbacks later cancel it on going
        // to background and restart it on returning to foreground.
        startHeartbeat()
        Log.i(TAG, "BSGameSDK initialized")
    }

    /**
     * 游戏进程结束时，可选地调用此函数
     */
    @JvmStatic
    fun release() {
        // Termination is broadcast while application is still set. Receivers and the observer are
        // unregistered only if initialize ran.
        stopHeartbeat()
        sendBroadcastToBSGameCenter(ACTION_SDK_GAME_TERMINATED)
        handler = null
        eventListener = null
        application?.let {
            it.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
            toastReceiver?.unregister(it)
            caseStateReceiver?.unregister(it)
            antiAddictionReceiver?.unregister(it)
            caseStateObserver?.unregister(it.contentResolver)
        }
        Log.i(TAG, "BSGameSDK released")
    }

    /**
     * 以有序广播的形式发送到游戏中心应用
     */
    internal fun sendBroadcastToBSGameCenter(action: String) {
        // The setPackage call limits delivery to the game center package, and the null permission
        // places no requirement on receivers.
        val intent = Intent(action).apply {
            `package` = "com.xiaomi.bsgamecenter"
        }
        application?.sendOrderedBroadcast(intent, null)
        Log.d(TAG, "--> BROADCAST $action")
    }

    private fun startHeartbeat() {
        // Cancels any running loop first, so repeated calls leave one heartbeat job launched here.
        heartbeatJob?.cancel()
        heartbeatJob = GlobalScope.launch {
            // The first heartbeat fires one interval after start, not immediately. After cancel,
            // the loop stops at its next delay.
            while (isActive) {
                delay(heartbeatInterval)
                sendBroadcastToBSGameCenter(ACTION_SDK_GAME_HEARTBEAT)
            }
        }
    }

    fun stopHeartbeat() {
        heartbeatJob?.cancel()
    }

    /**
     * Null when nothing has been resumed, when the held activity was paused, or once it has been
     * collected.
     */
    internal val topActivity: Activity?
        get() = activityLifecycleCallbacks?.topActivity?.get()

    class BSGameActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        // 前台Activity数 > 0即为前台;
        internal var foregroundActivityCount = 0

        /// 是否处于前台
        private var atForeground: Boolean = false

        /// 当前处于前台的Activity
        internal var topActivity: WeakReference<Activity>? = null

        internal fun setInitialActivity(activity: Activity) {
            onActivityStarted(activity)
            onActivityResumed(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            ++foregroundActivityCount
            // Acts only on the first start: with one activity visible, a second start moves the
            // count from 1 to 2 and sends nothing.
            if (!atForeground && foregroundActivityCount > 0) {
                Log.d(TAG, "State: Foreground")
                atForeground = true
                startHeartbeat()
                sendBroadcastToBSGameCenter(ACTION_SDK_GAME_ONLINE)
                eventListener?.onApplicationForeground()
                // Anything but a confirmed true, including a missing observer, is reported as
                // disconnected.
                if (caseStateObserver?.isCaseConnected() != true) {
                    eventListener?.onCaseDisconnected()
                }
            }
        }

        override fun onActivityResumed(activity: Activity) {
            topActivity = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // Clears only if the paused activity is the one held, so a late pause of an older
            // activity keeps a newer reference.
            if (topActivity?.get() == activity) {
                topActivity = null
            }
        }

        override fun onActivityStopped(activity: Activity) {
            --foregroundActivityCount
            // Clamps at 0, so unmatched stops cannot drive the count negative.
            foregroundActivityCount = maxOf(0, foregroundActivityCount)
            // Going from 2 to 1 keeps the foreground state. Going from 1 to 0 stops the heartbeat,
            // broadcasts offline and notifies the listener.
            if (atForeground && foregroundActivityCount == 0) {
                Log.d(TAG, "State: Background")
                atForeground = false
                stopHeartbeat()
                sendBroadcastToBSGameCenter(ACTION_SDK_GAME_OFFLINE)
                eventListener?.onApplicationBackground()
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Do nothing.
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            // Do nothing.
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Do nothing.
        }
    }

}
