/*
 * Draws a list of AudioData points onto a Canvas, each as a small filled rectangle whose color
 * depends on the point's type. init() builds one ChartPoint per type code, all sharing the chart's
 * canvas and point size. draw() then looks up the ChartPoint for each data point, moves it to the
 * point's coordinates and stamps it. init() must run before draw(), because a type with no
 * registered ChartPoint yields null and draw() throws NullPointerException.
 */
package eu.renmetra.prorecord.visuals2.display;

import android.graphics.Canvas;
import android.graphics.Point;

import com.garvidex.basetools.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioChart {
	public static final String TAG = "AudioChart";
	
	protected List<AudioData> data;
	protected Point pointSize;
	protected Canvas canvas;
	protected int borderPadding;
	/**
	 * Maps each AudioData type code to the single ChartPoint used to draw every point of that
	 * type; it is empty until init().
	 */
	protected Map<Integer, ChartPoint> pointTypes;
	
	public AudioChart(Canvas canvas, Point pointSize, int borderPadding) {
		this.data = new ArrayList<AudioData>();
		this.pointTypes = new HashMap<Integer, ChartPoint>();
		this.pointSize = pointSize;
		this.canvas = canvas;
		this.borderPadding = borderPadding;
	}
	
	public void init() {
		pointTypes.put(AudioData.POINT_TYPE_C, new ChartPoint(this.canvas, this.pointSize, "#aaccff"));
		pointTypes.put(AudioData.POINT_TYPE_B, new ChartPoint(this.canvas, this.pointSize, "#80b3ff"));
		pointTypes.put(AudioData.POINT_TYPE_A, new ChartPoint(this.canvas, this.pointSize, "#5599ff"));
		pointTypes.put(AudioData.POINT_TYPE_SELECTED, new ChartPoint(this.canvas, this.pointSize, "#d5e5ff"));
		// The leading 60 in this color is the alpha byte, so transparent points are drawn as
		// partly see-through white.
		pointTypes.put(AudioData.POINT_TYPE_TRANSPARENT, new ChartPoint(this.canvas, this.pointSize, "#60FFFFFF"));
	}
	
	public void draw(){
		Logger.log(TAG, "Drawing chart...");
		for (AudioData dataPoint : data) {
			// One ChartPoint is reused for all points of a type, so its position must be reset
			// just before each draw.
			ChartPoint chartPoint = pointTypes.get(dataPoint.getType());
			chartPoint.setPos(dataPoint.getCoords());
			chartPoint.draw();
		}
	}
	
	/**
	 * @param data the data to set
	 */
	public void setData(List<AudioData> data) {
		// The list is kept as given and replaces the one made in the constructor; draw() iterates
		// it directly.
		this.data = data;
	}
	
	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
		// Each ChartPoint holds its own canvas reference, so without this loop they would keep
		// drawing on the old canvas.
		for (Map.Entry<Integer, ChartPoint> entry : this.pointTypes.entrySet()) {
			entry.getValue().setSharedCanvas(this.canvas);
		}
	}

	/**
	 * @param pointSize the pointSize to set
	 */
	public void setPointSize(Point pointSize) {
		// Only the stored size changes; ChartPoints already built by init() keep the size they
		// were created with.
		this.pointSize = pointSize;
	}
	
}
