/*
 * One chart point: its coordinates plus a type code that AudioChart uses to pick the colour it is
 * drawn with; the type constants are its map keys.
 */
package eu.renmetra.prorecord.visuals.display;

import android.graphics.Point;

public class AudioData {
	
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
