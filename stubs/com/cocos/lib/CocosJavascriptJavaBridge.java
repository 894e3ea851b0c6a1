package com.cocos.lib;

import android.util.Log;

/**
 * Stand-in for the game engine's Java-to-script bridge (the engine is not rebuilt here): there is
 * no script engine, so the script is logged under the tag "CocosBridge" for the event to be seen.
 */
public class CocosJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.d("CocosBridge", value);
    }
}
