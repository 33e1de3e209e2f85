/*
 * Stand-in for androidx.core's ActivityCompat (an AAR served only by Google's repository):
 * the one call the app makes, handed on to the Android framework.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
