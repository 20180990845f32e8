/*
 * Forwards button events to Unity: each event object is serialized to JSON with Gson and passed to
 * UnityPlayer.UnitySendMessage, which calls the method FunctionName on the Unity object named
 * NodeName with that string. Both names are static and shared, and are set by FloatingUI.Init.
 * While either name is null or empty, or when data is null, the event is logged and dropped.
 */
package com.vellelia.floatingbutton;

import android.util.Log;

import com.google.gson.Gson;
import com.vellelia.floatingbutton.bridging.UnityEventData;
import com.unity3d.player.UnityPlayer;

public class UnityEventMgr
{
    private static final String TAG = "UnityEventMgr";
    public static String NodeName = "";
    public static String FunctionName = "";

    public static final String ACTION_TOUCH_DOWN = "ACTION_TOUCH_DOWN";
    public static final String ACTION_TOUCH_UP = "ACTION_TOUCH_UP";
    public static final String ACTION_TOUCH_MOVE = "ACTION_TOUCH_MOVE";
    public static final String ACTION_CLICK = "ACTION_CLICK";

    public static void SendToUnity(UnityEventData data)
    {
        if (NodeName == null || NodeName.length() == 0)
        {
            Log.e(TAG, "SendToUnity - NodeName is null.");
            return;
        }

        if (FunctionName == null || FunctionName.length() == 0)
        {
            Log.e(TAG, "SendToUnity - FunctionName is null.");
            return;
        }

        if (data == null)
        {
            Log.e(TAG, "SendToUnity - data is null.");
            return;
        }

        String clsDataJson = new Gson().toJson(data);
        UnityPlayer.UnitySendMessage(NodeName, FunctionName, clsDataJson);
    }
}
