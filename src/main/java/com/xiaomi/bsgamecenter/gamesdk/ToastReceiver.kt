package com.xiaomi.bsgamecenter.gamesdk

import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.util.Log
import com.xiaomi.bsgamecenter.widget.RoundedToast

/**
 * Shows the quit-guide tip on the top activity when the game center asks for it; its part
 * annotated "highlighted" turns orange.
 */
internal class ToastReceiver : BaseReceiver() {

    override val actions: Set<String> = setOf(ACTION_SHOW_QUIT_GUIDE_TOAST)

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or one without an action is dropped before anything is logged.
        val action = intent?.action ?: return
        Log.i(TAG, "<-- BROADCAST $action")
        // Any other action is logged and otherwise ignored.
        if (action == ACTION_SHOW_QUIT_GUIDE_TOAST) {
            // Nothing shows when no activity is resumed.
            BSGameSDK.topActivity?.let { activity ->
                RoundedToast.show(activity, activity.getText(R.string.library_message_back_tip) as Spanned)
            }
        }
    }

}
