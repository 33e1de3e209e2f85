/*
 * Stand-in for androidx.core's DisplayManagerCompat (an AAR served only by Google's repository):
 * the calls the app makes, handed on to android.hardware.display.DisplayManager.
 */
package androidx.core.hardware.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class DisplayManagerCompat {
    private final DisplayManager displayManager;

    private DisplayManagerCompat(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public static DisplayManagerCompat getInstance(Context context) {
        return new DisplayManagerCompat(context);
    }

    public Display getDisplay(int displayId) {
        return displayManager.getDisplay(displayId);
    }
}
