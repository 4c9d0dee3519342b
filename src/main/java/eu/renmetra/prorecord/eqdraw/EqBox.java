/*
 * Models the equalizer as a background rectangle plus one EqLine column per data slot. Positions
 * are unscaled units that become pixels when multiplied by pixelToDpRatio. The constructor fixes
 * the column count at dataSourceSize and places the columns side by side from xMin, on the bottom
 * edge yMax. setData lights the columns from a whole list, while addValue keeps a rolling window
 * of the latest values clamped to 0..16. draw paints the background first and the columns over it.
 */
package eu.renmetra.prorecord.eqdraw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a box of equalizer lines.
 */
public class EqBox {
    private final String TAG = EqBox.class.getName();
    private static final float HEARING_RATIO = 1;
    private static final int MAX_HEARING_VALUE = 15;
    private static final int MIN_HEARING_VALUE = 0;
    int xMin;
    int xMax;
    int yMin;
    int yMax;
    private Paint paint = new Paint();
    private Rect bounds;
    float pixelToDpRatio;
    private List<EqLine> linesList;
    private int dataSourceSize;
    private List<Integer> dataList;



    EqBox(int bgColor, int xMin, int yMin, int xMax, int yMax, float pixelToDpRatio, int dataSourceSize) {
        paint.setColor(bgColor);
        // setBounds scales by the ratio, so it is set first.
        this.pixelToDpRatio = pixelToDpRatio;
        setBounds(xMin, yMin, xMax , yMax );
        this.dataSourceSize = dataSourceSize;
        this.linesList = new ArrayList<>();
        this.dataList = new ArrayList<>();
        addLines();
        Log.d(TAG, toString());
        Log.d(TAG, xMin + ", " + yMin + " - " + xMax + ", " + yMax);
    }

    public void draw(Canvas canvas) {
        canvas.drawRect(bounds, paint);
        for(int i=0;i<linesList.size();i++) {
            linesList.get(i).draw(canvas);
        }
    }

    /**
     * Stores the unscaled edges and rebuilds the pixel rectangle that draw fills. With ratio 2,
     * (0,0,160,100) becomes Rect(0,0,320,200). Columns keep the positions computed at
     * construction.
     */
    public void setBounds(int xMin, int yMin, int xMax, int yMax) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
        bounds = new Rect((Math.round(xMin * pixelToDpRatio)),
                (Math.round(yMin * pixelToDpRatio)),
                (Math.round(xMax * pixelToDpRatio)),
                (Math.round(yMax * pixelToDpRatio)));
    }

    private void addLines() {
        for(int i=0; i<dataSourceSize;i++) {
            // Column i starts at xMin + i*EqLine.WIDTH, so with a width of 20 column 3 starts at
            // xMin+60. Thirty-two columns span 640 units.
            linesList.add(new EqLine(0, (xMin + i * EqLine.WIDTH), yMax, pixelToDpRatio));
        }
    }

    @Override
    public String toString() {
        return "Bounds: " + bounds.toString() + "  Pixel ratio: " + pixelToDpRatio;
    }

    /**
     * The list is stored, not copied, so later addValue calls append to and trim the caller's
     * list. It needs at least as many entries as there are columns, or get throws
     * IndexOutOfBoundsException.
     */
    public void setData(List<Integer> dataList) {
        this.dataList = dataList;
        for(int i=0;i<linesList.size();i++) {
            linesList.get(i).setPoints(this.dataList.get(i));
        }
    }

    public void addValue(Integer value) {
        Integer signalAsInt = 0;
        double normalizedValue = value.intValue();
        Long signalAsLong = Math.round(normalizedValue);
        if (signalAsLong != null) {
            signalAsInt = signalAsLong.intValue();
        }
        // Values are clamped to 0..16, so -3 becomes 0 and 20 becomes 16. A value of 16 lights all
        // sixteen cells of a column.
        if (signalAsInt < MIN_HEARING_VALUE) {
            signalAsInt = MIN_HEARING_VALUE;
        }
        if (signalAsInt > MAX_HEARING_VALUE + 1) {
            signalAsInt = MAX_HEARING_VALUE + 1;
        }
        dataList.add(signalAsInt);
        // The oldest values drop from the front. With 32 slots, the 33rd value pushes out the
        // first and every later value shifts one column left.
        while (dataList.size() > dataSourceSize) {
            dataList.remove(0);
        }
        // Until the window fills, only the first dataList.size() columns are relit; the rest keep
        // their previous state.
        for(int i=0;i<dataList.size();i++) {
            linesList.get(i).setPoints(dataList.get(i));
        }
    }

}
