// Small replacement for the camera view library's DisplayUtils (the library is not served by a
// registry).
package me.dm7.barcodescanner.core;

import android.content.Context;
import android.content.res.Configuration;

public abstract class DisplayUtils {

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2) of the screen.
     */
    public static int getScreenOrientation(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }
}
