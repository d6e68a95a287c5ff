package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player Activity, which no registry serves: a plain Activity with no engine.
 */
public class UnityPlayerActivity extends Activity {
}
