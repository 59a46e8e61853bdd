/*
 * Reads the Unity player's current activity so the other bridge classes can get an application
 * context, check whether Unity's window has focus, and close the app.
 */
package com.garvalix.unitybridge;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class AppUtils {
    public static Context getAppContext(){
        // Returns null until Unity has set its current activity, and callers report that as a
        // parameter failure.
        if(UnityPlayer.currentActivity != null)
            return  UnityPlayer.currentActivity.getApplicationContext();
        return null;
    }

    public static boolean isUnityInForeground() {
        return UnityPlayer.currentActivity != null
                && UnityPlayer.currentActivity.hasWindowFocus();
    }

    public static void exitApp(){
        try {
                if (UnityPlayer.currentActivity != null) {
                UnityPlayer.currentActivity.finishAndRemoveTask();
            }
            //noinspection all
        } catch (Throwable ignore) {}

        try {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } catch (Throwable ignore) {}

    }
}
