/*
 * A single equalizer cell: a rounded rectangle whose bottom edge is posY. It extends HEIGHT units
 * up and WIDTH units right from posX, inset by PADDING on each side. It draws in its on colour
 * when lit and dark grey when off. switchOn and switchOff only flip the flag, so the change shows
 * at the next draw.
 */
package eu.renmetra.prorecord.eqdraw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class EqPoint {
    public static int WIDTH = 20;
    public static int HEIGHT = 10;
    public static int PADDING = 1;
    int x = 0;
    int y = 0;
    /**
     * Cells start lit; EqLine switches off those at or above its random start count.
     */
    private Boolean isOn = true;
    private float pixelToDpRatio;
    private int color;
    private Paint paint;
    private RectF boundsWhenOffInner;
    private RectF roundBounds;

    public EqPoint(int onColor, int posX, int posY, float pixelToDpRatio) {
        this.x = posX;
        this.y = posY;
        this.pixelToDpRatio = pixelToDpRatio;
        this.color = onColor;
        paint = new Paint();
        paint.setColor(color);
        boundsWhenOffInner = new RectF(Math.round((x + PADDING + 1) * pixelToDpRatio),
                Math.round((y - HEIGHT + PADDING + 1) * pixelToDpRatio),
                Math.round((x + WIDTH - PADDING - 1) * pixelToDpRatio),
                Math.round((y - PADDING - 1) * pixelToDpRatio));
        // With x=0, y=100 and ratio 1 this gives RectF(1,91,19,99), an 18 by 8 unit cell. That
        // leaves a 2-unit gap to the cells above and below.
        roundBounds = new RectF(Math.round((x + PADDING) * pixelToDpRatio),
                Math.round((y - HEIGHT + PADDING) * pixelToDpRatio),
                Math.round((x + WIDTH - PADDING) * pixelToDpRatio),
                Math.round((y - PADDING) * pixelToDpRatio));
    }

    protected void draw(Canvas canvas) {
        if(isOn) {
            paint.setColor(color);
            // The corner radius is 3 units scaled by the same ratio, so the rounding stays
            // proportional to the cell.
            canvas.drawRoundRect(roundBounds, 3 * pixelToDpRatio, 3 * pixelToDpRatio, paint);
        } else {
            paint.setColor(Color.DKGRAY);
            canvas.drawRoundRect(roundBounds, 3 * pixelToDpRatio, 3 * pixelToDpRatio, paint);
        }
    }

    public void switchOff() {
        isOn = false;
    }

    public void switchOn() {
        isOn = true;
    }

}
