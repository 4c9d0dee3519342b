/*
 * One chart cell: a rectangle in the given colour is painted once into a private bitmap of the
 * cell size, and draw copies that bitmap onto the shared canvas at the current position. setPos
 * must be called before draw, and setSharedCanvas sends later copies to another canvas.
 */
package eu.renmetra.prorecord.visuals.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class ChartPoint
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

    public ChartPoint(Canvas sharedCanvas, Point size, String color)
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
        // color must be a string Color.parseColor accepts, such as "#5599ff", or construction
        // throws.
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
        // Stopping one pixel short of the bitmap edge leaves a transparent line on the right and
        // bottom, which separates neighbouring cells.
        c.drawRect(0, 0, size.x - 1, size.y - 1, drawPaint);
    }

    public void setSharedCanvas(Canvas canvas)
    {
        this.sharedCanvas = canvas;
    }

    /**
     * Stores the size only; the bitmap built in init keeps its first dimensions.
     */
    public void setSize(Point size)
    {
        this.size = size;
    }
}
