/*
 * Checks the bridge's static entry points against a Robolectric activity set as UnityPlayer's
 * current activity, the same way the game's scripts reach them. Before each test an activity is
 * built and made current. After each test the dispatcher is shut down, the watchers are
 * unregistered and the activity is cleared, so static registrations do not carry into the next
 * test. Callbacks and display events go into one shared list. Each test idles the main looper and
 * then compares that list with the values it expects, in order. Register and unregister calls are
 * checked by their status strings: "ok", "fail;param_null", "fail;already_registered",
 * "fail;not_found" and "fail;need_permission".
 */
package com.garvalix.unitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.DisplayInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** The plug-in's calls as the game's scripts make them, with Unity's activity current. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    /**
     * Collects every callback value and display event in arrival order; JUnit builds a new
     * instance per test, so the list starts empty each time.
     */
    private final List<String> values = new ArrayList<>();
    private ActivityController<Activity> controller;
    private Application app;

    @Before
    public void startUnity() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        app = controller.get().getApplication();
    }

    @After
    public void stopUnity() {
        AppResumeDispatcher.shutdown();
        CallStateWatcher.unregister();
        RefreshRateWatcher.unregister();
        UnityPlayer.currentActivity = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pausing and then resuming makes an already resumed activity pass through onResume again,
     * which is what the resume dispatcher and ObserverManager react to.
     */
    private void resume() {
        controller.pause().resume();
    }

    @Test
    public void appUtilsFollowUnitysActivity() {
        assertSame(app, AppUtils.getAppContext());
        controller.windowFocusChanged(true);
        assertTrue(AppUtils.isUnityInForeground());
        controller.windowFocusChanged(false);
        assertFalse(AppUtils.isUnityInForeground());
    }

    @Test
    public void exitAppFinishesTaskAndKillsProcess() {
        // Any System.exit call during exitApp throws here instead of ending the test JVM, and with
        // no catch around it such a call would fail the test. checkPermission allows everything
        // else, including the reset below.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            AppUtils.exitApp();
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void withoutUnitysActivityEveryCallFails() {
        UnityPlayer.currentActivity = null;
        assertNull(AppUtils.getAppContext());
        assertFalse(AppUtils.isUnityInForeground());
        assertEquals("fail;param_null", BroadcastManager.register("a", values::add));
        assertEquals("fail;param_null", BroadcastManager.unregister("a"));
        assertEquals("fail;param_null", ObserverManager.register("k", values::add));
        assertEquals("fail;param_null", ObserverManager.unregister("k"));
        assertEquals("fail;param_null", CallStateWatcher.register(values::add));
        assertEquals("fail;param_null", RefreshRateWatcher.register(new Listener()));
        // A task added while no activity is current is not kept: after the activity returns and
        // resumes, the list is still empty.
        AppResumeDispatcher.add("k", () -> values.add("resumed"));
        UnityPlayer.currentActivity = controller.get();
        resume();
        assertTrue(values.isEmpty());
    }

    @Test
    public void resumeDispatcherRunsTasksUntilRemovedOrShutDown() {
        // Trace: the first resume runs a then b, in the order added. After a is removed only b
        // runs, and after shutdown nothing runs. A task added after shutdown runs again, giving a,
        // b, b, a.
        AppResumeDispatcher.add("a", () -> values.add("a"));
        AppResumeDispatcher.add("b", () -> values.add("b"));
        resume();
        AppResumeDispatcher.remove("a");
        resume();
        AppResumeDispatcher.shutdown();
        resume();
        AppResumeDispatcher.add("a", () -> values.add("a"));
        resume();
        assertEquals(List.of("a", "b", "b", "a"), values);
    }

    @Test
    public void broadcastManagerDeliversActionUntilUnregistered() {
        String action = PowerManager.ACTION_POWER_SAVE_MODE_CHANGED;
        assertEquals("ok", BroadcastManager.register(action, values::add));
        // A second register for the same action is refused rather than replacing the first
        // callback, and a null action is refused as param_null.
        assertEquals("fail;already_registered", BroadcastManager.register(action, values::add));
        assertEquals("fail;param_null", BroadcastManager.register(null, values::add));
        app.sendBroadcast(new Intent(action));
        idle();
        // The callback receives the broadcast's action string as its value.
        assertEquals(List.of(action), values);
        assertEquals("ok", BroadcastManager.unregister(action));
        assertEquals("fail;not_found", BroadcastManager.unregister(action));
        app.sendBroadcast(new Intent(action));
        idle();
        assertEquals(1, values.size());
    }

    @Test
    public void callStateWatcherNeedsPermissionThenReportsEachState() {
        assertEquals("fail;need_permission", CallStateWatcher.register(values::add));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("ok", CallStateWatcher.register(values::add));
        assertEquals("fail;already_registered", CallStateWatcher.register(values::add));
        // Clears whatever registration itself may have delivered, so only the three state changes
        // below are compared.
        values.clear();
        TelephonyManager tel = app.getSystemService(TelephonyManager.class);
        shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        // Each TelephonyManager state maps to a lowercase name: RINGING to "ringing", OFFHOOK to
        // "offhook" and IDLE to "idle".
        assertEquals(List.of("ringing", "offhook", "idle"), values);
        CallStateWatcher.unregister();
        shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertEquals(3, values.size());
        // Unregistering freed the single slot, so registering again succeeds.
        assertEquals("ok", CallStateWatcher.register(values::add));
    }

    @Test
    public void observerReportsInitialValueChangesAndResumes() {
        ContentResolver resolver = app.getContentResolver();
        String key = "low_power";
        Settings.Global.putString(resolver, key, "0");
        assertEquals("ok", ObserverManager.register(key, values::add));
        assertEquals("fail;already_registered", ObserverManager.register(key, values::add));
        // Nothing arrives synchronously: the current value "0" is posted and only reaches the list
        // once the looper idles.
        assertTrue(values.isEmpty());
        idle();
        Settings.Global.putString(resolver, key, "1");
        idle();
        // Trace: idling delivers the initial "0", the setting change delivers "1", and the resume
        // delivers the current value "1" again.
        resume();
        assertEquals(List.of("0", "1", "1"), values);
        assertEquals("ok", ObserverManager.unregister(key));
        assertEquals("fail;not_found", ObserverManager.unregister(key));
        Settings.Global.putString(resolver, key, "0");
        idle();
        resume();
        // After unregistering, neither the change to "0" nor a resume reports anything.
        assertEquals(3, values.size());
    }

    @Test
    public void refreshRateWatcherHandsOnListenerAndReadsBothDisplays() {
        assertEquals("-1/-1", RefreshRateWatcher.getRefreshRates());
        Listener listener = new Listener();
        assertEquals("ok", RefreshRateWatcher.register(listener));
        assertEquals("fail;already_registered", RefreshRateWatcher.register(listener));
        int second = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(second);
        // Gives the added display a single mode at 119.88 Hz, then pushes the changed info through
        // the shadow's changeDisplay so that listeners get onDisplayChanged.
        info.supportedModes = new Display.Mode[] {new Display.Mode(info.modeId, 480, 320, 119.88f)};
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, second), ClassParameter.from(DisplayInfo.class, info));
        idle();
        assertEquals(List.of("added " + second, "changed " + second), values);
        // The first figure comes from the default display and the second from the added one, whose
        // 119.88 Hz reads as the whole number 120.
        assertEquals("60/120", RefreshRateWatcher.getRefreshRates());
        RefreshRateWatcher.unregister();
        assertEquals("-1/-1", RefreshRateWatcher.getRefreshRates());
        // Removing the display after unregister adds no "removed" entry, so the handed-on listener
        // was detached.
        ShadowDisplayManager.removeDisplay(second);
        idle();
        assertEquals(2, values.size());
    }

    /**
     * Records each display event as its kind plus the display id, so added and changed events can
     * be matched against the id that ShadowDisplayManager returned.
     */
    private class Listener implements DisplayManager.DisplayListener {
        @Override public void onDisplayAdded(int displayId) { values.add("added " + displayId); }
        @Override public void onDisplayRemoved(int displayId) { values.add("removed " + displayId); }
        @Override public void onDisplayChanged(int displayId) { values.add("changed " + displayId); }
    }
}
