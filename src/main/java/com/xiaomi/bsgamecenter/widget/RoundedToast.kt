/*
 * Shows a toast-like message by adding an inflated view straight to the WindowManager, centred and
 * non-focusable, with in and out animations. Only one message is up at a time: showInternal hides
 * any pending one before adding the next, then schedules removal on a main-thread handler after 2
 * or 4 seconds. A pause of the hosting activity also hides it early. That goes through a lifecycle
 * observer when the context is a LifecycleOwner, and otherwise through activity callbacks that
 * bindApplication must install first. The shared fields hold the current toast's hide action and
 * pause hooks.
 */
package com.xiaomi.bsgamecenter.widget

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Annotation
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.getSpans
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.xiaomi.bsgamecenter.common.R

object RoundedToast {

    enum class Style {

        TRANSPARENT,
        NOT_TRANSPARENT

    }

    /**
     * Annotation value that marks text to colour orange in the Spanned overload; the annotation
     * key is not checked.
     */
    private const val SPAN_HIGHLIGHTED = "highlighted"

    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Hide action of the latest toast while its timed hide is pending; hideToast and the
     * non-lifecycle pause hook reset it to null.
     */
    private var removeToastRunnable: Runnable? = null
    /**
     * Used only for contexts that are not LifecycleOwners, and invoked by
     * ToastActivityLifecycleCallbacks when any activity pauses.
     */
    private var onActivityPause: (() -> Unit)? = null

    private var activityRemoveObserver: LifecycleObserver? = null
    private var toastActivityLifecycleCallbacks: ToastActivityLifecycleCallbacks? = null

    @JvmStatic
    @JvmOverloads
    fun show(
        context: Context,
        message: String,
        style: Style = Style.TRANSPARENT,
        duration: Int = Toast.LENGTH_SHORT
    ) {
        showInternal(context, message, style, duration)
    }

    @JvmStatic
    @JvmOverloads
    fun show(
        context: Context,
        message: Spanned,
        style: Style = Style.TRANSPARENT,
        duration: Int = Toast.LENGTH_SHORT
    ) {
        val spannable = SpannableString(message)
        // An Annotation with the highlighted value that spans characters 3 to 8 gets an orange
        // ForegroundColorSpan over the same 3 to 8 range; the spans copied into spannable stay as
        // they are.
        val annotations = message.getSpans<Annotation>(0, message.length)
        for (annotation in annotations) {
            if (annotation.value == SPAN_HIGHLIGHTED) {
                spannable.setSpan(
                    ForegroundColorSpan(
                        ResourcesCompat.getColor(
                            context.resources,
                            R.color.orange,
                            null
                        )
                    ),
                    message.getSpanStart(annotation),
                    message.getSpanEnd(annotation),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        showInternal(context, spannable, style, duration)
    }

    private fun showInternal(
        context: Context,
        message: CharSequence,
        style: Style = Style.TRANSPARENT,
        duration: Int = Toast.LENGTH_SHORT
    ) {
        // Replaces a toast still pending: its timer is cancelled and its hide runs now, so the old
        // view animates out while the new one is added.
        if (removeToastRunnable != null) {
            onActivityPause = null
            handler.removeCallbacks(removeToastRunnable!!)
            removeToastRunnable!!.run()
        }
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val toastView = LayoutInflater.from(context)
            .inflate(R.layout.widget_rounded_toast, null, false)
        val backgroundRes = when (style) {
            Style.TRANSPARENT -> R.drawable.background_rounded_toast_transparent
            Style.NOT_TRANSPARENT -> R.drawable.background_rounded_toast_not_transparent
        }
        toastView.findViewById<FrameLayout>(R.id.flContainer).setBackgroundResource(backgroundRes)
        toastView.findViewById<TextView>(R.id.tvMessage).text = message
        // FLAG_NOT_FOCUSABLE keeps key input with the activity underneath, while WRAP_CONTENT and
        // CENTER size the window to the message and place it mid-screen.
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        layoutParams.gravity = Gravity.CENTER
        windowManager.addView(toastView, layoutParams)

        val animation = AnimationUtils.loadAnimation(context, R.anim.rounded_toast_in)
        toastView.findViewById<FrameLayout>(R.id.flContainer).startAnimation(animation)

        // Captures this toast's view and window manager; the timer, both pause paths and the next
        // show all hide through it.
        removeToastRunnable = Runnable {
            hideToast(
                context,
                toastView,
                windowManager
            )
        }

        if (context is LifecycleOwner) {
            // Only onPause acts, and the other overrides just call super. The observer stays
            // attached until hideToast removes it.
            activityRemoveObserver = object : DefaultLifecycleObserver {

                override fun onCreate(owner: LifecycleOwner) {
                    super.onCreate(owner)

                }

                override fun onDestroy(owner: LifecycleOwner) {
                    super.onDestroy(owner)

                }

                override fun onResume(owner: LifecycleOwner) {
                    super.onResume(owner)

                }

                override fun onStart(owner: LifecycleOwner) {
                    super.onStart(owner)

                }

                override fun onStop(owner: LifecycleOwner) {
                    super.onStop(owner)

                }

                override fun onPause(owner: LifecycleOwner) {
                    // run() clears removeToastRunnable, so keep a local reference
                    val runnable = removeToastRunnable
                    if (runnable != null) {
                        runnable.run()
                        handler.removeCallbacks(runnable)
                        onActivityPause = null
                    }
                }

            }
            context.lifecycle.addObserver(activityRemoveObserver!!)
        } else {
            // Without a LifecycleOwner, pause detection relies on the callbacks from
            // bindApplication, so show throws IllegalStateException if they were never installed.
            if (toastActivityLifecycleCallbacks == null) {
                throw IllegalStateException("You have to bind application if you use RoundedToast in a non-lifecycle-aware activity")
            } else {
                // Unlike the animated hide, this removes the view at once and clears all toast
                // state.
                onActivityPause = {
                    if (removeToastRunnable != null) {
                        handler.removeCallbacks(removeToastRunnable!!)
                    }
                    removeToastRunnable = null
                    onActivityPause = null
                    windowManager.removeView(toastView)
                }
            }
        }

        // Only Toast.LENGTH_SHORT (2000 ms) and Toast.LENGTH_LONG (4000 ms) are accepted; any
        // other value throws IllegalArgumentException.
        val timeDuration = if (duration == Toast.LENGTH_SHORT) {
            2000L
        } else if (duration == Toast.LENGTH_LONG) {
            4000L
        } else {
            throw IllegalArgumentException()
        }

        handler.postDelayed(removeToastRunnable!!, timeDuration)

    }

    /**
     * The hide action is cleared first, so a show during the out animation does not hide this
     * toast a second time. The view leaves the window only when the out animation ends.
     */
    private fun hideToast(context: Context, toastView: View, windowManager: WindowManager) {
        removeToastRunnable = null
        if (activityRemoveObserver != null) {
            (context as? LifecycleOwner)?.lifecycle?.removeObserver(activityRemoveObserver!!)
        }
        // Kept so the animation's end clears only this toast's pause hook, not a newer toast's.
        val pauseHook = onActivityPause
        val animation = AnimationUtils.loadAnimation(context, R.anim.rounded_toast_out)
        animation.setAnimationListener(
            object : Animation.AnimationListener {

                override fun onAnimationStart(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    if (onActivityPause === pauseHook) {
                        onActivityPause = null
                    }
                    windowManager.removeView(toastView)
                }

                override fun onAnimationRepeat(animation: Animation?) {

                }

            }
        )
        toastView.findViewById<FrameLayout>(R.id.flContainer).startAnimation(animation)
    }

    /**
     * Must run before showing from a context that is not a LifecycleOwner. Each call registers a
     * fresh callbacks object and replaces the stored one.
     */
    fun bindApplication(application: Application) {
        toastActivityLifecycleCallbacks = ToastActivityLifecycleCallbacks()
        application.registerActivityLifecycleCallbacks(toastActivityLifecycleCallbacks!!)
    }

    /**
     * Forwards every activity's pause to the current hook, whichever activity showed the toast;
     * the other callbacks do nothing.
     */
    private class ToastActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityResumed(activity: Activity) {

        }

        override fun onActivityPaused(activity: Activity) {
            onActivityPause?.invoke()
        }

        override fun onActivityStopped(activity: Activity) {

        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }

    }

}
