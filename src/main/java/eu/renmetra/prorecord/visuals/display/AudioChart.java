/*
 * Draws a list of AudioData points on a Canvas, choosing a coloured ChartPoint by each point's
 * type. init must run before draw: it fills pointTypes with one ChartPoint per type, all sharing
 * the current canvas and point size. draw then moves the matching ChartPoint to each data point's
 * coordinates and draws it, so one ChartPoint is reused for every point of its type. setCanvas
 * passes a new canvas to the ChartPoints that already exist, while setPointSize only affects
 * ChartPoints made by a later init.
 */
package eu.renmetra.prorecord.visuals.display;

import android.graphics.Canvas;
import android.graphics.Point;

import com.garvidex.basetools.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioChart {

	protected Canvas canvas;
	protected Point pointSize;
	protected int borderPadding;
	protected List<AudioData> data = new ArrayList<AudioData>();
	/**
	 * Keyed by the AudioData type constants; draw looks up each point's type here, so a type with
	 * no entry, or a draw before init, yields null.
	 */
	protected Map<Integer, ChartPoint> pointTypes = new HashMap<Integer, ChartPoint>();
	
	public static final String TAG = "AudioChart";
	
	public AudioChart(Canvas canvas, Point pointSize, int borderPadding)  {
		this.pointSize = pointSize;
		this.canvas = canvas;
		this.borderPadding = borderPadding;
	}
	
	public void init() {
		this.pointTypes.put(AudioData.POINT_TYPE_C, new ChartPoint(this.canvas, this.pointSize, "#aaccff"));
		this.pointTypes.put(AudioData.POINT_TYPE_B, new ChartPoint(this.canvas, this.pointSize, "#80b3ff"));
		this.pointTypes.put(AudioData.POINT_TYPE_A, new ChartPoint(this.canvas, this.pointSize, "#5599ff"));
		this.pointTypes.put(AudioData.POINT_TYPE_SELECTED, new ChartPoint(this.canvas, this.pointSize, "#d5e5ff"));
		this.pointTypes.put(AudioData.POINT_TYPE_TRANSPARENT, new ChartPoint(this.canvas, this.pointSize, "#60FFFFFF"));
	}
	
	public void draw() {
		Logger.log(TAG, "Drawing chart...");
		for(AudioData dataPoint : data) {
			ChartPoint chartPoint = pointTypes.get(dataPoint.getType());
			chartPoint.setPos(dataPoint.getCoords());
			chartPoint.draw();
		}
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to that list show up in the next draw.
	 */
	public void setData(List<AudioData> data) {
		this.data = data;
	}
	
	public void setCanvas(Canvas sharedCanvas) {
		canvas = sharedCanvas;
		for (Map.Entry<Integer, ChartPoint> entry : pointTypes.entrySet()) {
			entry.getValue().setSharedCanvas(canvas);
		}
	}
	
	public void setPointSize(Point pointSize) {
		this.pointSize = pointSize;
	}
}
