/*
 * One chart point: pixel coordinates plus an integer type code that AudioChart maps to a color.
 */
package eu.renmetra.prorecord.visuals2.display;

import android.graphics.Point;

public class AudioData {
	/**
	 * AudioChart.init() registers a ChartPoint for each of these five codes; any other type finds
	 * none.
	 */
	public static int POINT_TYPE_A = 1;
	public static int POINT_TYPE_B = 2;
	public static int POINT_TYPE_C = 3;
	public static int POINT_TYPE_SELECTED = 4;
	public static int POINT_TYPE_TRANSPARENT = 5;
	
	protected Point coords;
	protected int type;
	
	public AudioData(Point coords, int type) {
		this.coords = coords;
		this.type = type;
	}
	
	public Point getCoords() {
		return coords;
	}
	
	public int getType() {
		return type;
	}
	
}
