package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's engine class, which no registry serves. UnitySendMessage writes the message
 * to the Android log, tagged with the game object's name, as "method(param)".
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String param) {
        Log.i(gameObject, method + "(" + param + ")");
    }
}
