/*
 * Initializes the AppsFlyer SDK when the application process starts and keeps its install
 * attribution in DeviceInfo's static fields for the rest of the app. The success callback copies
 * chosen fields, and both conversion callbacks set af_result and af_success to show that an answer
 * arrived and whether it succeeded.
 */
package com.cocos.game;

import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;
import java.util.Objects;

public class MyApplication extends Application {
    private static final String LOG_TAG = "AppsFlyer";

    @Override
    public void onCreate() {
        super.onCreate();
        AppsFlyerLib.getInstance().setDebugLog(true);
        Log.d("AF", "MyApplication on create");
        AppsFlyerConversionListener cl = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d(LOG_TAG, "Conversion attribute: " + attrName + " = " + conversionData.get(attrName));

                // Objects.toString turns a missing or null key into an empty string, so these
                // fields are never null after a success.
                DeviceInfo.af_status    = Objects.toString(conversionData.get("af_status"), "");

                DeviceInfo.media_source = Objects.toString(conversionData.get("media_source"), "");
                DeviceInfo.campaign     = Objects.toString(conversionData.get("campaign"), "");
                DeviceInfo.af_imei      = Objects.toString(conversionData.get("imei"), "");
                DeviceInfo.adgroup      = Objects.toString(conversionData.get("adgroup"), "");
                // af_result 1 means a conversion callback has run; af_success 1 here and 0 on
                // failure tells which.
                DeviceInfo.af_result    = "1";
                DeviceInfo.af_success   = "1";

                // Exact, case-sensitive match; an empty status counts as non-organic.
                Log.d(LOG_TAG, DeviceInfo.af_status.equals("Organic") ? "user come from Organic " : "user come from Non-Organic ");
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d(LOG_TAG, "error getting conversion data: " + errorMessage);
                DeviceInfo.af_result = "1";
                DeviceInfo.af_success = "0";
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {

            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(LOG_TAG, "error onAttributionFailure : " + errorMessage);
            }
        };

        Log.d(LOG_TAG, "init af");
        // The dev key comes from ConfigManager, and debug logging is turned on before init.
        AppsFlyerLib.getInstance().init(ConfigManager.getAfKey(), cl, this);
    }
}
