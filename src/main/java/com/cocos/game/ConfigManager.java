/*
 * Serves one fixed setting, the attribution dev key, through getAfKey.
 */
package com.cocos.game;

/**
 * The app's own settings.
 */
public class ConfigManager {
    // The attribution dev key of the app's account; empty until one is set for a release.
    private static final String AF_KEY = "";

    public static String getAfKey() {
        return AF_KEY;
    }
}
