// Stand-in for the Unity engine's UnityPlayer (not served; the engine is not rebuilt): it holds only
// the current activity, which the game's Java plug-ins read.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
