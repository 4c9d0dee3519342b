/*
 * Static geometry helpers: one negates a y value, one builds a Rect from two corners given in any
 * order, and one converts dp to pixels using a Context's display metrics.
 */
package eu.renmetra.prorecord.eqdraw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;

public class Tr {

    static final int Y(int y) {
        return -y;
    }
    /**
     * Corners are sorted per axis so the Rect is never inverted; for example, (10,5,2,8) gives
     * Rect(2,5,10,8).
     */
    static final Rect setRect(int x1,int y1,int x2,int y2) {
        int nx1 = (x1 <= x2) ? x1 : x2;
        int nx2 = (x1 <= x2) ? x2 : x1;
        int ny1 = (y1 <= y2) ? y1 : y2;
        int ny2 = (y1 <= y2) ? y2 : y1;
        return (new Rect(nx1,ny1,nx2,ny2));
    }
    static final float dpToPixels(Context context, int dp) {
        Resources r = context.getResources();
        // The result is in pixels as a float; 1 dp on a density-2 display gives 2.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,r.getDisplayMetrics());
    }
}
