/*
 * Receives broadcasts and, for the case-disconnected action, calls the listener's
 * onCaseDisconnected; a null intent or action is dropped. The accepted actions and the required
 * permission are given to BaseReceiver through the overridden properties.
 */
package com.xiaomi.bsgamecenter.gamesdk

import android.content.Context
import android.content.Intent
import android.util.Log

internal class CaseStateReceiver(private val eventListener: BSGameEventListener) : BaseReceiver() {

    override val actions: Set<String> = setOf(ACTION_CASE_DISCONNECTED)

    override val broadcastPermission: String = PERMISSION_CASE_STATE

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action ?: return
        Log.i(TAG, "<-- BROADCAST $action")
        if (action == ACTION_CASE_DISCONNECTED) {
            eventListener.onCaseDisconnected()
        }
    }

}
