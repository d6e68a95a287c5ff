package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for Firebase Unity's messaging Activity, which no registry serves: it adds nothing to
 * Unity's player Activity.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
