// Stand-in for Unity's own UnityPlayer, which only the Unity host has: it is not Unity. It logs each
// message that the plug-ins hand to Unity (tag "UnityPlayer"), so a run or a test sees what the game
// would receive. The built jar leaves it out: inside the game, Unity's class is used.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        // Only logs, where Unity calls the method.
        Log.i("UnityPlayer", gameObject + "|" + methodName + "|" + message);
    }
}
