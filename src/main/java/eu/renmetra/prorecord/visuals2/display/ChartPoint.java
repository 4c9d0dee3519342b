/*
 * Draws one colored rectangle onto a shared canvas by pre-rendering it into a private ARGB bitmap
 * and stamping that bitmap at the current position. Construction creates the bitmap and paints it
 * at once. draw() repaints only when needRepaint is set, then copies the bitmap to sharedCanvas at
 * pos. setPos must be called before draw(), since pos starts out null.
 */
package eu.renmetra.prorecord.visuals2.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class ChartPoint {
	public static final String TAG = "ChartPoint";
	
	protected Paint drawPaint;
	protected Bitmap.Config bitmapConfig;
	protected Canvas c;
	protected String colorString;
	protected Point size;
	protected Bitmap cachedImage;
	protected Canvas sharedCanvas;
	protected Point pos;
	protected boolean needRepaint;
	
	public ChartPoint(Canvas canvas, Point size, String colorString) {
		this.sharedCanvas = canvas;
		this.size = size;
		this.colorString = colorString;
		this.needRepaint = true;
		this.init();
	}
	
	public void draw(){
		if (this.needRepaint) this.rePaint();
		// A null Paint copies the cached bitmap as it is, keeping its alpha.
		this.sharedCanvas.drawBitmap(this.cachedImage, pos.x, pos.y, null);
	}
	
	public void setPos(Point pos) {
		this.pos = pos;
	}
	
	protected void init() {
		this.bitmapConfig = Bitmap.Config.ARGB_8888;
		// Bitmap.createBitmap throws IllegalArgumentException when a dimension is zero or
		// negative, so size must be positive.
		this.cachedImage = Bitmap.createBitmap(this.size.x, this.size.y, this.bitmapConfig);
		this.c = new Canvas(this.cachedImage);
		this.drawPaint = new Paint();
		this.drawPaint.setColor(Color.parseColor(this.colorString));
		this.rePaint();
	}
	
	public void rePaint() {
		this.drawShape(c);
		// Cleared here, so after construction draw() only stamps the cached bitmap.
		this.needRepaint = false;
	}

	protected void drawShape(Canvas c) {
		// Ending at size - 1 leaves the last column and row of the bitmap unpainted, so adjacent
		// points have a one-pixel gap.
		c.drawRect(0, 0, this.size.x - 1, this.size.y - 1, this.drawPaint);		
	}
	
	/**
	 * @param sharedCanvas the sharedCanvas to set
	 */
	public void setSharedCanvas(Canvas sharedCanvas) {
		this.sharedCanvas = sharedCanvas;
	}
	
	/**
	 * @param size the size to set
	 */
	public void setSize(Point size) {
		// Only the stored size changes; the cached bitmap keeps the dimensions it got in init().
		this.size = size;
	}
}
