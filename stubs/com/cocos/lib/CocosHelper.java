package com.cocos.lib;

/**
 * Stand-in for the game engine's helper (the engine is not rebuilt here): there is no game
 * thread, so the runnable runs at once on the caller's thread.
 */
public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) {
        runnable.run();
    }
}
