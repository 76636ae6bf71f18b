// Stand-in for the Unity engine's UnityPlayerActivity (not served; the engine is not rebuilt): an
// Activity that becomes UnityPlayer.currentActivity and shows the game's view, a GLSurfaceView with
// no renderer. Like the engine's view, the game view consumes every touch event (the game's input).
package com.unity3d.player;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected GLSurfaceView mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        mUnityPlayer = new GLSurfaceView(this);
        mUnityPlayer.setOnTouchListener((view, event) -> true);
        setContentView(mUnityPlayer);
    }
}
