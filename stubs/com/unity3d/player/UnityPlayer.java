/*
 * Stand-in for Unity's UnityPlayer, the host that loads this plug-in; Unity itself is not rebuilt.
 * It holds only what the plug-in calls: the game's current Activity, and UnitySendMessage, which
 * logs each message (tag "Unity") so that a run shows what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Only logs, unlike Unity, which invokes the GameObject method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
