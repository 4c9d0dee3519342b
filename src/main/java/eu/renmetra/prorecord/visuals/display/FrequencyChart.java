/*
 * Draws a list of AudioData cells onto a canvas by looking up a prebuilt FrequencyPoint for each
 * cell's type and stamping it at the cell's coordinates. init must run before draw to register the
 * five point types. setCanvas, called after init, moves every registered point to the new canvas.
 * The three level types share one colour, so only selected and transparent cells look different.
 */
package eu.renmetra.prorecord.visuals.display;

import android.graphics.Canvas;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FrequencyChart
{
    public static final String TAG = "FrequencyChart";

    protected List<AudioData> data = new ArrayList<>();
    protected Canvas canvas;
    protected Point pointSize;
    /**
     * One reusable point per type; draw moves it for each cell instead of building a bitmap per
     * cell.
     */
    protected Map<Integer, FrequencyPoint> pointTypes = new HashMap<>();
    protected int borderPadding;

    public FrequencyChart(Canvas canvas, Point pointSize, int borderPadding)
    {
        this.pointSize = pointSize;
        this.canvas = canvas;
        this.borderPadding = borderPadding;
    }

    public void init()
    {
        pointTypes.put(AudioData.POINT_TYPE_C, new FrequencyPoint(canvas, pointSize, "#5599ff"));
        pointTypes.put(AudioData.POINT_TYPE_B, new FrequencyPoint(canvas, pointSize, "#5599ff"));
        pointTypes.put(AudioData.POINT_TYPE_A, new FrequencyPoint(canvas, pointSize, "#5599ff"));
        pointTypes.put(AudioData.POINT_TYPE_SELECTED, new FrequencyPoint(canvas, pointSize, "#d5e5ff"));
        pointTypes.put(AudioData.POINT_TYPE_TRANSPARENT, new FrequencyPoint(canvas, pointSize, "#444444"));
    }

    public void draw()
    {
        FrequencyPoint chartPoint;
        Iterator<AudioData> iterator = data.iterator();
        while(iterator.hasNext())
        {
            AudioData dataPoint = iterator.next();
            // Every cell type must be one of the five registered in init; any other type gets null
            // here.
            chartPoint = pointTypes.get(dataPoint.getType());
            chartPoint.setPos(dataPoint.getCoords());
            chartPoint.draw();
        }
    }

    public void setData(List<AudioData>  data)
    {
        this.data = data;
    }

    /**
     * Points created later by init would use this.canvas too, but those already registered get it
     * only through this loop.
     */
    public void setCanvas(Canvas canvas)
    {
        this.canvas = canvas;
        Iterator<Map.Entry<Integer, FrequencyPoint>> iterator = pointTypes.entrySet().iterator();
        while(iterator.hasNext())
        {
            iterator.next().getValue().setSharedCanvas(this.canvas);
        }
    }

    /**
     * Points already built in init keep their old size.
     */
    public void setPointSize(Point pointSize)
    {
        this.pointSize = pointSize;
    }

}
