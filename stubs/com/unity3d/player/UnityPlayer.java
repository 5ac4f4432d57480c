// Stand-in for Unity's player, the engine that loads these plug-ins in a game; it is not rebuilt here.
// It holds the Activity the game runs in and logs each message meant for the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	/**
	 * Only logs the message; Unity calls the named object's method with it.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
