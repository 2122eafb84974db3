// Stand-in for Unity's engine activity (not rebuilt): a plain Activity for MainActivity to extend.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's, which creates and shows the game's player view.
 */
public class UnityPlayerActivity extends Activity {
}
