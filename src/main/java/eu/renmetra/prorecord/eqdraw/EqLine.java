/*
 * One vertical bar of the equalizer. It is a rectangle HEIGHT units tall ending at the baseline y,
 * with sixteen EqPoint cells stacked upward from y at EqPoint.HEIGHT spacing. Cells light from the
 * bottom: setPoints(n) turns on the lowest n and turns off the rest. At construction a random
 * count from 0 to 15 is lit.
 */
package eu.renmetra.prorecord.eqdraw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class EqLine {
    private static final String TAG = EqLine.class.getName();
    int x = 0;
    int y = 0;
    /**
     * These are public, static and not final. EqBox column spacing and EqualizerView's preferred
     * size read them too.
     */
    public static int WIDTH = 20;
    public static int HEIGHT = 100;
    private float pixelToDpRatio;
    private Rect bounds;
    private Paint paint;
    private List<EqPoint> pointsList;

    public EqLine(int color, int posX, int posY, float pixelToDpRatio) {
        this.x = posX;
        this.y = posY;
        this.pixelToDpRatio = pixelToDpRatio;
        this.paint = new Paint();
        // y is the bottom edge, so the rectangle spans y-HEIGHT to y. With x=40, y=100 and ratio 1
        // it is Rect(40,0,60,100).
        bounds = new Rect(Math.round(x * pixelToDpRatio),
                Math.round((y - HEIGHT) * pixelToDpRatio),
                Math.round((x + WIDTH) * pixelToDpRatio),
                Math.round(y * pixelToDpRatio));
        paint.setColor(color);
        Log.d(TAG, "New line: " + toString());
        this.pointsList = new ArrayList<>();
        addPoints();
    }


    protected void draw(Canvas canvas) {
        canvas.drawRect(bounds, paint);
        for(int i=0;i<pointsList.size();i++) {
            pointsList.get(i).draw(canvas);
        }
    }

    private void addPoints() {
        Random rand = new Random();
        // nextInt(16) returns 0..15, and cells at or above that index start off. A value of 0
        // starts the bar fully dark.
        int randNum = rand.nextInt(16);
        for(int i=0;i<16;i++) {
            // Cell i sits i*10 units above the baseline, so the sixteen cells cover 160 units
            // upward from y.
            EqPoint np = new EqPoint(Color.CYAN, x, (y - i * EqPoint.HEIGHT), pixelToDpRatio);
            if(i>=randNum) {
                np.switchOff();
            }
            pointsList.add(np);
        }
    }

    /**
     * For example, 5 lights indices 0..4. Values of 16 or more light every cell, and 0 or less
     * turns them all off.
     */
    public void setPoints(int numOfPoints) {
        for(int i=0; i<pointsList.size(); i++) {
            if(i<numOfPoints) {
                pointsList.get(i).switchOn();
            } else {
                pointsList.get(i).switchOff();
            }
        }
    }

    @Override
    public String toString() {
        return "Bounds: " + bounds.toString();
    }
}
