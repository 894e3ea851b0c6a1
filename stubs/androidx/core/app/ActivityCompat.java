package androidx.core.app;

import android.app.Activity;

/**
 * Stand-in for androidx.core's ActivityCompat (not served as a jar here): the one member that the
 * app calls, on the platform API.
 */
public class ActivityCompat {
    /**
     * Calls the platform method directly, unlike androidx, which below Android 6.0 answers through
     * onRequestPermissionsResult instead.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
