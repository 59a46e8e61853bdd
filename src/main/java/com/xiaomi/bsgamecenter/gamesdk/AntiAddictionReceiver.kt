/*
 * Listens for two anti-addiction broadcasts and forwards each one to the game's
 * BSGameEventListener. Only senders holding PERMISSION_ANTI_ADDICTION can deliver them. A noticing
 * broadcast that carries a type also opens the game center's notice activity on top of the game's
 * current activity. BSGameSDK creates and registers this receiver in initialize and unregisters it
 * in release.
 */
package com.xiaomi.bsgamecenter.gamesdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

class AntiAddictionReceiver(
    private val packageName: String,
    private val eventListener: BSGameEventListener
) : BaseReceiver() {
    override val actions: Set<String> = setOf(ACTION_ANTI_ADDICTION_NOTICING, ACTION_ANTI_ADDICTION_TIME_UP)

    override val broadcastPermission: String = PERMISSION_ANTI_ADDICTION

    /**
     * For a noticing broadcast the listener is called before the type is read, so one without a
     * type (read as -1) still reaches the listener but opens no notice.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action ?: return
        Log.i(TAG, "<-- BROADCAST $action")
        when (action) {
            ACTION_ANTI_ADDICTION_NOTICING -> {
                eventListener.onAntiAddictionNoticing()
                val type = intent.getIntExtra("type", -1)
                if (type == -1) return
                Log.i(TAG, " ".repeat(11) + "type = $type")
                showAntiAddictionNotice(type)
            }
            ACTION_ANTI_ADDICTION_TIME_UP -> {
                eventListener.onAntiAddictionTimeUp()
            }
        }
    }

    /**
     * Any exception from building or starting the intent, such as the target activity being
     * missing, is caught and logged, so onReceive never throws from here.
     */
    private fun showAntiAddictionNotice(type: Int) {
        try {
            val intent = Intent().apply {
                component = ComponentName(
                    "com.xiaomi.bsgamecenter",
                    "com.xiaomi.bsgamecenter.ui.antiaddiction.AntiAddictionNoticeActivity"
                )
                `package` = "com.xiaomi.bsgamecenter"
                putExtra("type", type)
                // source carries the game's own package name, given to the constructor by
                // BSGameSDK.
                putExtra("source", packageName)
            }
            // If no activity is currently resumed and held, topActivity is null and nothing is
            // started or logged.
            BSGameSDK.topActivity?.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "showAntiAddictionNotice exception occurred", e)
        }
    }

    companion object {
        const val ACTION_ANTI_ADDICTION_NOTICING =
            "com.xiaomi.bsgamecenter.action.ANTI_ADDICTION_NOTICING"

        const val ACTION_ANTI_ADDICTION_TIME_UP =
            "com.xiaomi.bsgamecenter.action.ANTI_ADDICTION_TIME_UP"
    }
}
