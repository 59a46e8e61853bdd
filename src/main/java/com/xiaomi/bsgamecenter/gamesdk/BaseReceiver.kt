/*
 * Registers a receiver for every action a subclass lists and unregisters it with the given
 * context. It is exported so other apps can deliver the broadcasts. When broadcastPermission is
 * non-null, only senders holding that permission can deliver them.
 */
package com.xiaomi.bsgamecenter.gamesdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import androidx.core.content.ContextCompat

abstract class BaseReceiver : BroadcastReceiver() {
    abstract val actions: Set<String>
    open val broadcastPermission: String? = null

    fun register(context: Context) {
        val filter = IntentFilter().apply {
            for (action in actions) {
                addAction(action)
            }
        }
        ContextCompat.registerReceiver(
            context,
            this,
            filter,
            broadcastPermission,
            null,
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    fun unregister(context: Context) {
        context.unregisterReceiver(this)
    }
}
