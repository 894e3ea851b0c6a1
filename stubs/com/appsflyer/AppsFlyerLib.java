package com.appsflyer;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AppsFlyer SDK (an attribution service, not rebuilt here). It keeps the listener
 * that init is given; as the service answers only from its server, nothing here ever calls it:
 * a test hands it conversion data or a failure through getConversionListener().
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setDebugLog(boolean debug) {
        Log.d("AppsFlyerLib", "debug log: " + debug);
    }

    /**
     * The dev key and context are ignored here, unlike the SDK, which keeps the key for its
     * requests to the service.
     */
    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
    }

    public AppsFlyerConversionListener getConversionListener() {
        return conversionListener;
    }
}
