/*
 * Checks RoundedToast against Robolectric activities by reading the toast views straight out of
 * each activity's window manager, found by the message id. Each test binds the toast to the
 * application first and advances the main looper's clock to check timing. A short toast lasts
 * about two seconds and a long one about four, a newer toast replaces the one showing, and pausing
 * the activity removes it, either directly or through a LifecycleOwner's observer. The tests also
 * check that highlighted annotations turn orange and that the generated view binding finds the
 * layout's views.
 */
package com.xiaomi.bsgamecenter.widget

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.text.Annotation
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.xiaomi.bsgamecenter.common.R
import com.xiaomi.bsgamecenter.common.databinding.WidgetRoundedToastBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** An activity that is its own LifecycleOwner and tells its observers when it pauses. */
class LifecycleActivity : Activity(), LifecycleOwner {
    /**
     * Only DefaultLifecycleObserver is accepted; adding any other observer type fails with a
     * ClassCastException.
     */
    private val observers = mutableListOf<DefaultLifecycleObserver>()
    override val lifecycle = object : Lifecycle() {
        override fun addObserver(observer: LifecycleObserver) { observers += observer as DefaultLifecycleObserver }
        override fun removeObserver(observer: LifecycleObserver) { observers -= observer as DefaultLifecycleObserver }
        // Always reports RESUMED, whatever callbacks have run.
        override val currentState get() = State.RESUMED
    }

    override fun onPause() {
        super.onPause()
        // Iterates a copy so that an observer may remove itself while it is told of the pause
        // without breaking the loop.
        observers.toList().forEach { it.onPause(this) }
    }
}

@RunWith(RobolectricTestRunner::class)
class RoundedToastTest {
    private lateinit var controller: ActivityController<Activity>
    private val activity get() = controller.get()

    @Before
    fun bind() {
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        // Binding is what lets a plain Activity show a toast:
        // otherDurationOrUnboundPlainActivityThrows clears the field it sets and then gets an
        // IllegalStateException.
        RoundedToast.bindApplication(activity.application)
    }

    /** Runs out every toast's timer, so that no test leaves one to the next. */
    @After
    fun runOut() = after(5000)

    private fun after(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The toast views in the activity's window. */
    private fun toasts(activity: Activity = this.activity): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.filter { it.findViewById<View>(R.id.tvMessage) != null }

    private fun View.message() = findViewById<TextView>(R.id.tvMessage).text

    private fun View.backgroundColor() =
        (findViewById<FrameLayout>(R.id.flContainer).background as GradientDrawable).color!!.defaultColor

    @Test
    fun shortToastShowsWithEnterAnimationForTwoSeconds() {
        RoundedToast.show(activity, "hello")
        val toast = toasts().single()
        assertEquals("hello", toast.message().toString())
        assertEquals(activity.getColor(R.color.black_alpha80), toast.backgroundColor())
        assertNotNull(toast.findViewById<View>(R.id.flContainer).animation)
        // Still showing at 1.9 s and gone by 2.5 s, which brackets the two-second short duration.
        after(1900)
        assertEquals(1, toasts().size)
        after(600)
        assertTrue(toasts().isEmpty())
    }

    @Test
    fun longOpaqueToastShowsForFourSeconds() {
        RoundedToast.show(activity, "hello", RoundedToast.Style.NOT_TRANSPARENT, Toast.LENGTH_LONG)
        assertEquals(activity.getColor(R.color.gray_24), toasts().single().backgroundColor())
        // Likewise brackets four seconds: showing at 3.9 s, gone by 4.5 s.
        after(3900)
        assertEquals(1, toasts().size)
        after(600)
        assertTrue(toasts().isEmpty())
    }

    @Test
    fun newToastReplacesTheOneShowing() {
        RoundedToast.show(activity, "first")
        RoundedToast.show(activity, "second")
        // Waiting 500 ms lets the first toast's removal take up to that long before only the
        // second is expected.
        after(500)
        assertEquals(listOf("second"), toasts().map { it.message().toString() })
    }

    @Test
    fun onlyHighlightedAnnotationsTurnOrange() {
        val text = SpannableString("Press Back to leave")
        // Offsets 6 to 10 cover "Back" and 14 to 19 cover "leave"; only the highlighted one should
        // become a ForegroundColorSpan, over the same range.
        text.setSpan(Annotation("style", "highlighted"), 6, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(Annotation("style", "other"), 14, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        RoundedToast.show(activity, text)
        val shown = toasts().single().message() as Spanned
        val orange = shown.getSpans(0, shown.length, ForegroundColorSpan::class.java).single()
        assertEquals(activity.getColor(R.color.orange), orange.foregroundColor)
        assertEquals(6 to 10, shown.getSpanStart(orange) to shown.getSpanEnd(orange))
    }

    @Test
    fun pauseRemovesToastAtOnceForPlainActivity() {
        RoundedToast.show(activity, "hello")
        // For a plain Activity the toast is gone right after pause, with no looper time passed.
        controller.pause()
        assertTrue(toasts().isEmpty())
    }

    @Test
    fun pauseRemovesToastThroughLifecycleObserver() {
        val owner = Robolectric.buildActivity(LifecycleActivity::class.java).setup()
        RoundedToast.show(owner.get(), "hello")
        owner.pause()
        // The observer path is checked only after 500 ms of looper time, which allows the removal
        // to be posted rather than done within onPause.
        after(500)
        assertTrue(toasts(owner.get()).isEmpty())
    }

    @Test
    fun otherDurationOrUnboundPlainActivityThrows() {
        assertThrows(IllegalArgumentException::class.java) { RoundedToast.show(activity, "hello", duration = 5) }
        // Clearing this static field undoes bindApplication, after which showing on a plain
        // Activity is refused.
        ReflectionHelpers.setStaticField(RoundedToast::class.java, "toastActivityLifecycleCallbacks", null)
        assertThrows(IllegalStateException::class.java) { RoundedToast.show(activity, "hello") }
    }

    @Test
    fun bindingGivesTheLayoutsViews() {
        val binding = WidgetRoundedToastBinding.inflate(LayoutInflater.from(activity))
        assertSame(binding.flContainer, binding.root.getChildAt(0))
        assertSame(binding.tvMessage, binding.flContainer.getChildAt(0))
        assertSame(binding.tvMessage, WidgetRoundedToastBinding.bind(binding.root).tvMessage)
        // Binding to a view that lacks the layout's ids fails with a message naming flContainer
        // under the app's package.
        val missing = assertThrows(NullPointerException::class.java) { WidgetRoundedToastBinding.bind(FrameLayout(activity)) }
        assertEquals("Missing required view with ID: com.garvalix.shooter:id/flContainer", missing.message)
    }
}
