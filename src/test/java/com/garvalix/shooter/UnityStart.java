/*
 * Drives the bridge plug-in and the game SDK the way a game's scripts would, under Robolectric,
 * and prints every return code and callback instead of asserting. An activity is built and set as
 * UnityPlayer's current activity first, because the bridge calls read it. The phone permission is
 * granted before CallStateWatcher.register, which otherwise answers with a failure code. After the
 * SDK is initialized and the four watchers are registered, the activity goes to the background and
 * back so that the listener's events print. Release ends the run.
 */
package com.garvalix.shooter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.PowerManager;

import com.garvalix.unitybridge.BroadcastManager;
import com.garvalix.unitybridge.CallStateWatcher;
import com.garvalix.unitybridge.ObserverManager;
import com.garvalix.unitybridge.RefreshRateWatcher;
import com.garvalix.unitybridge.UnityCallback;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.bsgamecenter.gamesdk.BSGameEventListener;
import com.xiaomi.bsgamecenter.gamesdk.BSGameSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start example: plays Unity's part under Robolectric. It makes an activity current as Unity's
 * player does, makes the calls that the game's scripts make, and prints what comes back. Not part
 * of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {

    /**
     * Builds a callback that prints each value after the given name, so output from the several
     * watchers can be told apart.
     */
    private static UnityCallback printing(String name) {
        return value -> System.out.println(name + " callback: " + value);
    }

    /**
     * Runs everything posted to the paused main looper; without it, callbacks and listener events
     * queued by the calls above would never print.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        UnityPlayer.currentActivity = activity;
        // The player has allowed the phone permission that CallStateWatcher asks for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        BSGameSDK.initialize(activity, new BSGameEventListener() {
            @Override public void onCaseDisconnected() { System.out.println("BSGameSDK event: onCaseDisconnected"); }
            @Override public void onApplicationForeground() { System.out.println("BSGameSDK event: onApplicationForeground"); }
            @Override public void onApplicationBackground() { System.out.println("BSGameSDK event: onApplicationBackground"); }
            @Override public void onAntiAddictionNoticing() { System.out.println("BSGameSDK event: onAntiAddictionNoticing"); }
            @Override public void onAntiAddictionTimeUp() { System.out.println("BSGameSDK event: onAntiAddictionTimeUp"); }
        });

        // Each register call returns a status string, "ok" or a "fail;" code, which is printed as
        // is.
        System.out.println("ObserverManager.register: " + ObserverManager.register("low_power", printing("ObserverManager")));
        System.out.println("BroadcastManager.register: "
                + BroadcastManager.register(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED, printing("BroadcastManager")));
        System.out.println("CallStateWatcher.register: " + CallStateWatcher.register(printing("CallStateWatcher")));
        System.out.println("RefreshRateWatcher.register: " + RefreshRateWatcher.register(new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int displayId) { System.out.println("display added: " + displayId); }
            @Override public void onDisplayRemoved(int displayId) { System.out.println("display removed: " + displayId); }
            @Override public void onDisplayChanged(int displayId) { System.out.println("display changed: " + displayId); }
        }));
        System.out.println("RefreshRateWatcher.getRefreshRates: " + RefreshRateWatcher.getRefreshRates());
        idle();

        System.out.println("-- to the background");
        // Stopping the only activity is what the SDK takes as the game going to the background;
        // the restart then brings it back to the foreground.
        controller.pause().stop();
        idle();
        System.out.println("-- back to the foreground");
        controller.restart().resume();
        idle();

        BSGameSDK.release();
        System.out.println("BSGameSDK released");
    }
}
