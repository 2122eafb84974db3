// Stand-in for Unity's engine class (not rebuilt): UnitySendMessage logs each message to the game
// under the tag "Unity", as "object.method text", and that log is what a run reads.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	/**
	 * Only logs; Unity's own calls the method on the named GameObject.
	 */
	public static void UnitySendMessage(String object, String method, String text) {
		Log.i("Unity", object + "." + method + " " + text);
	}
}
