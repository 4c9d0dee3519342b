package eu.renmetra.prorecord.visuals.display;

import android.content.Context;

/**
 * Converts sizes given in density-independent pixels to device pixels.
 */
public class DeviceDimensionsHelper {

    /**
     * @param dp - size in density-independent pixels
     * @param context - any context, used for the display metrics
     * @return the size in pixels (dp multiplied by the display density)
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
