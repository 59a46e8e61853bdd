/*
 * Starts the game SDK on a Robolectric activity or application and checks two outputs. One is the
 * listener's calls, recorded in events. The other is the broadcasts addressed to the game center's
 * package, read back by their last dotted segment. Helpers send broadcasts as the game center
 * would, optionally granting a permission first, write the Settings.Global values the SDK
 * observes, and find the toast in the activity's window by its message id. They idle the main
 * looper because receivers and content observers report through it. Release runs after every test
 * unless the test already released.
 */
package com.xiaomi.bsgamecenter.gamesdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.xiaomi.bsgamecenter.common.R as CommonR
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The SDK as a game starts it: the listener's calls and the broadcasts to the game center. */
@RunWith(RobolectricTestRunner::class)
class BSGameSDKTest {
    private val events = mutableListOf<String>()
    private val listener = object : BSGameEventListener {
        override fun onCaseDisconnected() { events += "caseDisconnected" }
        override fun onApplicationForeground() { events += "foreground" }
        override fun onApplicationBackground() { events += "background" }
        override fun onAntiAddictionNoticing() { events += "noticing" }
        override fun onAntiAddictionTimeUp() { events += "timeUp" }
    }
    private lateinit var controller: ActivityController<Activity>
    private lateinit var app: Application
    /**
     * Set by the release test so the teardown does not release a second time.
     */
    private var released = false

    @Before
    fun startGame() {
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        app = controller.get().application
    }

    @After
    fun releaseSdk() {
        if (!released) BSGameSDK.release()
        // Runs out the timer of any toast shown, so that no test leaves one to the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The short names of the broadcasts sent to the game center, in order. */
    private fun sent() = shadowOf(app).broadcastIntents
        .filter { it.`package` == "com.xiaomi.bsgamecenter" }
        .map { it.action!!.substringAfterLast('.') }

    /**
     * A granted permission stays granted for the rest of the test, so later calls can omit it;
     * type is added as an int extra only when given.
     */
    private fun broadcast(action: String, permission: String? = null, type: Int? = null) {
        permission?.let { shadowOf(app).grantPermissions(it) }
        app.sendBroadcast(Intent(action).apply { type?.let { putExtra("type", it) } })
        idle()
    }

    private fun putSetting(name: String, value: String?) {
        Settings.Global.putString(app.contentResolver, name, value)
        idle()
    }

    /** The message of the toast in the activity's window, or null when none shows. */
    private fun toast(): CharSequence? =
        Shadow.extract<ShadowWindowManagerImpl>(controller.get().windowManager).views
            .firstNotNullOfOrNull { it.findViewById<TextView>(CommonR.id.tvMessage) }?.text

    @Test
    fun initializeWithActivityRegistersEverythingAndCountsItStarted() {
        BSGameSDK.initialize(controller.get(), listener)
        assertEquals(listOf("GAME_ONLINE", "GAME_LAUNCHED"), sent())
        // The foreground event comes first, then caseDisconnected, here with no
        // connected_game_shell value stored.
        assertEquals(listOf("foreground", "caseDisconnected"), events)
        assertEquals(
            setOf(ACTION_SHOW_QUIT_GUIDE_TOAST, ACTION_CASE_DISCONNECTED, ACTION_ANTI_ADDICTION_NOTICING,
                ACTION_ANTI_ADDICTION_TIME_UP),
            shadowOf(app).registeredReceivers.flatMap { it.intentFilter.actionsIterator().asSequence().toList() }.toSet()
        )
        // Exactly one content observer sits on each of the two settings, so initialize registers
        // each of them once.
        for (name in listOf("connected_game_shell", "game_phone_shell_battery_level")) {
            assertEquals(1, shadowOf(app.contentResolver).getContentObservers(Settings.Global.getUriFor(name)).size)
        }
    }

    @Test
    fun initializeWithApplicationWaitsForTheFirstActivity() {
        BSGameSDK.initialize(app, listener)
        // GAME_LAUNCHED is sent at once, but GAME_ONLINE and the listener events wait until an
        // activity has been set up.
        assertEquals(listOf("GAME_LAUNCHED"), sent())
        assertTrue(events.isEmpty())
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf("GAME_LAUNCHED", "GAME_ONLINE"), sent())
        assertEquals(listOf("foreground", "caseDisconnected"), events)
    }

    @Test
    fun lastStoppedActivitySendsBackgroundAndFirstStartedForeground() {
        BSGameSDK.initialize(controller.get(), listener)
        // Marks the case as connected before clearing, so the lifecycle steps below are the only
        // source of events.
        putSetting("connected_game_shell", "1")
        events.clear()
        controller.pause().stop()
        controller.restart().resume()
        // Stopping the only activity sends GAME_OFFLINE and background; restarting it sends
        // GAME_ONLINE and foreground.
        assertEquals(listOf("GAME_ONLINE", "GAME_LAUNCHED", "GAME_OFFLINE", "GAME_ONLINE"), sent())
        assertEquals(listOf("background", "foreground"), events)
    }

    @Test
    fun heartbeatEveryTenSecondsUntilStopped() {
        BSGameSDK.initialize(controller.get(), listener)
        // These are real sleeps, not looper time. The 11 seconds leave room for one beat at ten
        // seconds, and a second beat would show in the further 10 seconds if the heartbeat were
        // still running. The test therefore takes over 21 seconds.
        Thread.sleep(11_000)
        assertEquals(1, sent().count { it == "GAME_HEARTBEAT" })
        BSGameSDK.stopHeartbeat()
        Thread.sleep(10_000)
        assertEquals(1, sent().count { it == "GAME_HEARTBEAT" })
    }

    @Test
    fun releaseSendsTerminatedAndUnregistersEverything() {
        BSGameSDK.initialize(controller.get(), listener)
        BSGameSDK.release()
        released = true
        assertEquals("GAME_TERMINATED", sent().last())
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
        assertTrue(shadowOf(app.contentResolver).getContentObservers(Settings.Global.getUriFor("connected_game_shell")).isEmpty())
        events.clear()
        // Stopping the activity after release gives no listener call, so the lifecycle callbacks
        // were removed too.
        controller.pause().stop()
        assertTrue(events.isEmpty())
    }

    @Test
    fun caseDisconnectedByPermittedBroadcastAndBySettingRemoval() {
        BSGameSDK.initialize(controller.get(), listener)
        events.clear()
        // The broadcast is dropped while the sender lacks PERMISSION_CASE_STATE; once granted, it
        // gives the first caseDisconnected. Storing "1" adds nothing, and deleting the value gives
        // the second.
        broadcast(ACTION_CASE_DISCONNECTED)
        assertTrue(events.isEmpty())
        broadcast(ACTION_CASE_DISCONNECTED, PERMISSION_CASE_STATE)
        putSetting("connected_game_shell", "1")
        assertEquals(listOf("caseDisconnected"), events)
        putSetting("connected_game_shell", null)
        assertEquals(listOf("caseDisconnected", "caseDisconnected"), events)
    }

    @Test
    fun antiAddictionNoticeOpensGameCenterOnlyWithType() {
        BSGameSDK.initialize(controller.get(), listener)
        events.clear()
        // The first notice has no type and starts no activity, but it still reaches the listener.
        // The second needs no permission argument because the earlier grant still holds. With type
        // 2 it opens the notice activity and passes the type and this app's package as source.
        broadcast(ACTION_ANTI_ADDICTION_NOTICING, PERMISSION_ANTI_ADDICTION)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        broadcast(ACTION_ANTI_ADDICTION_NOTICING, type = 2)
        val notice = shadowOf(controller.get()).nextStartedActivity
        assertEquals("com.xiaomi.bsgamecenter.ui.antiaddiction.AntiAddictionNoticeActivity", notice.component!!.className)
        assertEquals(2, notice.getIntExtra("type", -1))
        assertEquals("com.garvalix.shooter", notice.getStringExtra("source"))
        broadcast(ACTION_ANTI_ADDICTION_TIME_UP)
        assertEquals(listOf("noticing", "noticing", "timeUp"), events)
    }

    @Test
    fun quitGuideToastShowsHighlightedTipOnTopActivityOnly() {
        BSGameSDK.initialize(controller.get(), listener)
        // While paused no activity is on top, so the broadcast shows nothing; after resume the tip
        // shows with only its "Back" part in orange.
        controller.pause()
        broadcast(ACTION_SHOW_QUIT_GUIDE_TOAST)
        assertNull(toast())
        controller.resume()
        broadcast(ACTION_SHOW_QUIT_GUIDE_TOAST)
        val tip = toast() as Spanned
        assertEquals(app.getText(R.string.library_message_back_tip).toString(), tip.toString())
        val orange = tip.getSpans(0, tip.length, ForegroundColorSpan::class.java).single()
        assertEquals(app.getColor(CommonR.color.orange), orange.foregroundColor)
        assertEquals("Back", tip.substring(tip.getSpanStart(orange), tip.getSpanEnd(orange)))
    }

    @Test
    fun lowBatteryWarnsOncePerThresholdCrossed() {
        BSGameSDK.initialize(controller.get(), listener)
        val shown = mutableListOf<String?>()
        // Trace: 50 shows nothing, 20 warns, 15 stays silent because the 20 threshold was already
        // crossed, 5 warns and 3 stays silent. Each reading is taken at once and then three
        // seconds pass. The null expected at 15 confirms that the toast for 20 had gone by then.
        for (level in listOf("50", "20", "15", "5", "3")) {
            putSetting("game_phone_shell_battery_level", level)
            shown += toast()?.toString()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        assertEquals(
            listOf(null, app.getString(R.string.low_battery_message, "20%"), null,
                app.getString(R.string.low_battery_message, "5%"), null),
            shown
        )
    }
}
