// Stand-in for the Unity engine's UnityPlayer, which can't be had here: only the members the
// plug-ins use. Each message to the game is logged under TAG so that a test or the example can
// read what the game receives.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "UnitySendMessage";

    /** The game's activity. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
