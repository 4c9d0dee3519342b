/*
 * A frequency chart cell: a rectangle in the given colour is painted once into a private bitmap
 * and then copied to the shared canvas at the position from setPos, which must come before draw.
 * It matches ChartPoint except for a wider empty margin around the shape.
 */
package eu.renmetra.prorecord.visuals.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class FrequencyPoint
{
    public static final String TAG = "ChartPoint";

    protected Bitmap cachedImage;
    protected Canvas c;
    protected Bitmap.Config bitmapConfig;
    protected Canvas sharedCanvas;
    protected Paint drawPaint;
    protected Point pos;
    protected Point size;
    protected String colorString;
    protected boolean needRepaint;
    /**
     * Pixels left empty on the right and bottom of each cell, so the cell size must exceed it for
     * anything to show.
     */
    protected int pointGap = 6;

    public FrequencyPoint(Canvas sharedCanvas, Point size, String color)
    {
        this.sharedCanvas = sharedCanvas;
        this.size = size;
        this.colorString = color;
        needRepaint = true;
        init();
    }

    public void draw()
    {
        if(needRepaint)
        {
            rePaint();
        }
        sharedCanvas.drawBitmap(cachedImage, this.pos.x, this.pos.y , null);
    }

    public void setPos(Point pos)
    {
        this.pos = pos;
    }

    protected void init()
    {
        bitmapConfig = Bitmap.Config.ARGB_8888;
        cachedImage = Bitmap.createBitmap(size.x, size.y, bitmapConfig);
        c = new Canvas(cachedImage);
        drawPaint = new Paint();
        drawPaint.setColor(Color.parseColor(this.colorString));
        rePaint();

    }

    public void rePaint()
    {
        drawShape(c);
        needRepaint = false;
    }

    protected void drawShape(Canvas c)
    {
        // With a 10 by 10 cell the rectangle ends at 4, so a 4 by 4 block is drawn and the rest of
        // the bitmap stays transparent.
        c.drawRect(0, 0, size.x - pointGap, size.y - pointGap, drawPaint);
    }

    public void setSharedCanvas(Canvas canvas)
    {
        this.sharedCanvas = canvas;
    }

    public void setSize(Point size)
    {
        // Stores the size only; the bitmap from init keeps its first dimensions.
        this.size = size;
    }
}
