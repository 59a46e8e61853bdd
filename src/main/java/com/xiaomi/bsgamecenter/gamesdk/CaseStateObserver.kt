/*
 * Watches two global settings through content observers: one whose presence marks the game case as
 * connected, and one holding the case's battery level. When the connection setting becomes unset,
 * the listener's onCaseDisconnected is called. Battery changes are compared with the last level
 * seen, and a downward crossing of 20 or 5 shows a low-battery toast on the top activity. Changes
 * arrive on the supplied handler only between register and unregister.
 */
package com.xiaomi.bsgamecenter.gamesdk

import android.app.Application
import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import android.util.Log
import com.xiaomi.bsgamecenter.widget.RoundedToast
import java.text.NumberFormat

internal class CaseStateObserver(
    handler: Handler,
    private val application: Application,
    private val eventListener: BSGameEventListener
) {

    private val resolver: ContentResolver = application.contentResolver

    /**
     * Seeded at construction so the first change compares against the level at that time. It must
     * come after resolver because initializers run in order and getBatteryLevel reads it.
     */
    private var lastBatteryLevel: Int? = getBatteryLevel()

    /**
     * Only disconnection is reported; a change that leaves the setting present is just logged.
     */
    private val caseConnectionObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            val isConnected = isCaseConnected()
            Log.i(TAG, "caseConnectionObserver: onChange: value = $isConnected")
            if (!isConnected) {
                eventListener.onCaseDisconnected()
            }
        }
    }

    private val batteryLevelObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            val value = getBatteryLevel()
            Log.i(TAG, "batteryLevelObserver: onChange: value = $value")
            val oldValue = lastBatteryLevel
            // A toast appears only on a downward crossing. From 25 to 18 gives 20%, from 10 to 4
            // gives 5%, and from 25 to 4 also gives 5% because the lower threshold is checked
            // first. From 18 to 15 gives nothing, and a missing old level counts as above both.
            val percentage =
                if ((oldValue == null || oldValue > 5) && (value != null && value <= 5)) {
                    NumberFormat.getPercentInstance().format(0.05f)
                } else if ((oldValue == null || oldValue > 20) && (value != null && value <= 20)) {
                    NumberFormat.getPercentInstance().format(0.2f)
                } else {
                    null
                }
            if (percentage != null) {
                // With no top activity nothing is shown, but the new level is still recorded
                // below.
                BSGameSDK.topActivity?.let { activity ->
                    val message = application.resources.getString(
                        R.string.low_battery_message,
                        percentage
                    )
                    RoundedToast.show(activity, message)
                }

            }
            lastBatteryLevel = value
        }
    }

    /**
     * Attaches the connection observer and the battery observer to their settings.
     */
    fun register(resolver: ContentResolver) {
        resolver.registerContentObserver(
            Settings.Global.getUriFor(CONNECTED_GAME_SHELL),
            false,
            caseConnectionObserver
        )
        resolver.registerContentObserver(
            Settings.Global.getUriFor(SHELL_BATTERY_LEVEL),
            false,
            batteryLevelObserver
        )
    }

    fun unregister(resolver: ContentResolver) {
        resolver.unregisterContentObserver(caseConnectionObserver)
        resolver.unregisterContentObserver(batteryLevelObserver)
    }

    fun getBatteryLevel(): Int? {
        val value = Settings.Global.getInt(resolver, SHELL_BATTERY_LEVEL, -1)
        // -1 is the default for an absent setting, so an absent setting and a stored -1 both map
        // to null.
        return if (value != -1) {
            value
        } else {
            null
        }
    }

    /**
     * Any stored value counts as connected; only an absent setting reads as disconnected.
     */
    fun isCaseConnected(): Boolean {
        return Settings.Global.getString(resolver, CONNECTED_GAME_SHELL) != null
    }

    companion object {
        private const val CONNECTED_GAME_SHELL = "connected_game_shell"
        private const val SHELL_BATTERY_LEVEL = "game_phone_shell_battery_level"
    }

}
