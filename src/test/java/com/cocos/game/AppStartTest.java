/*
 * Robolectric tests of start-up. Resolving the package's launch intent must give an activity whose
 * application is MyApplication, with the attribution listener registered, ToolsUtil bound to the
 * activity and a two-permission storage request made. The second test feeds conversion results
 * straight into that listener, which the stub SDK never calls itself, and checks what ends up in
 * DeviceInfo.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsAppActivityWithHelpersBound() throws Exception {
        // The launcher class is read from the manifest's launch intent rather than named, and
        // asSubclass fails the test if it isn't an Activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cocos.game");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(activity.getApplication() instanceof MyApplication);
        assertTrue(AppsFlyerLib.getInstance().getConversionListener() != null);
        // Only a helper bound to this activity can change its orientation, so this shows that
        // ToolsUtil.init ran in onCreate.
        ToolsUtil.changeOrientationH(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Read and write storage are both asked for, since nothing is granted at start.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void conversionDataLandsInDeviceInfo() {
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "ads_net");
        data.put("campaign", "winter");
        // An integer is given here; the listener stores it as the string "12345" in af_imei.
        data.put("imei", 12345);
        AppsFlyerLib.getInstance().getConversionListener().onConversionDataSuccess(data);

        assertEquals("Non-organic", DeviceInfo.af_status);
        assertEquals("ads_net", DeviceInfo.media_source);
        assertEquals("winter", DeviceInfo.campaign);
        assertEquals("12345", DeviceInfo.af_imei);
        // adgroup is absent from the data and comes out as an empty string, not null.
        assertEquals("", DeviceInfo.adgroup);
        assertEquals("1", DeviceInfo.af_result);
        assertEquals("1", DeviceInfo.af_success);

        // Cleared first, so the check below shows that the failure callback itself writes "1" to
        // af_result while af_success turns to "0".
        DeviceInfo.af_result = null;
        AppsFlyerLib.getInstance().getConversionListener().onConversionDataFail("timeout");
        assertEquals("1", DeviceInfo.af_result);
        assertEquals("0", DeviceInfo.af_success);
    }
}
