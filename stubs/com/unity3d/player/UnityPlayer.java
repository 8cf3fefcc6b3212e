// Stand-in for Unity's engine class, with only the members this plug-in calls. A Unity build
// brings the real class, so this one is compiled with the code and kept out of the jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	/** The activity the game runs in, set by whoever plays Unity's part. */
	public static Activity currentActivity;

	/** Where Unity calls method(message) on the game object obj, this logs obj.method(message). */
	public static void UnitySendMessage(String obj, String method, String message) {
		Log.i("Unity", obj + "." + method + "(" + message + ")");
	}
}
