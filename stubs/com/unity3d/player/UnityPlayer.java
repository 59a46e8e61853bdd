// Stand-in for the Unity engine's player: it holds only what the plug-in reads, the activity
// that Unity's player makes current. The engine itself is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
