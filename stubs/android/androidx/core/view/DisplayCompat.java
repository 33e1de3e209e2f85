/*
 * Stand-in for androidx.core's DisplayCompat (an AAR served only by Google's repository):
 * the display's supported modes, as android.view.Display gives them.
 */
package androidx.core.view;

import android.content.Context;
import android.view.Display;

public class DisplayCompat {

    public static ModeCompat[] getSupportedModes(Context context, Display display) {
        Display.Mode[] modes = display.getSupportedModes();
        ModeCompat[] compatModes = new ModeCompat[modes.length];
        for (int i = 0; i < modes.length; i++) {
            compatModes[i] = new ModeCompat(modes[i]);
        }
        return compatModes;
    }

    public static final class ModeCompat {
        private final Display.Mode mode;

        ModeCompat(Display.Mode mode) {
            this.mode = mode;
        }

        public int getPhysicalWidth() {
            return mode.getPhysicalWidth();
        }

        public int getPhysicalHeight() {
            return mode.getPhysicalHeight();
        }
    }
}
