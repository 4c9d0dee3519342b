/*
 * Extends the bar chart with a second layer: a list of gain points that drawGainLevels paints
 * after the main data, using the transparent point style for every one.
 */
package eu.renmetra.prorecord.visuals.display;

import android.graphics.Canvas;
import android.graphics.Point;

import com.garvidex.basetools.Logger;

import java.util.ArrayList;
import java.util.List;

public class GainAudioChart extends AudioChart {

	protected List<AudioData> dataForGain = new ArrayList<AudioData>();
	
	public GainAudioChart(Canvas canvas, Point cellSize, int borderPadding) {
		super(canvas, cellSize, borderPadding);
	}
	
	public void drawGainLevels(){
		Logger.log("AudioChart", "Drawing chart of gain levels...");
		// One ChartPoint object is reused, moved to each point's coordinates just before it is
		// drawn.
		ChartPoint chartPoint = pointTypes.get(AudioData.POINT_TYPE_TRANSPARENT);
		for (AudioData dataPoint : dataForGain){
			chartPoint.setPos(dataPoint.getCoords());
			chartPoint.draw();
		
		}
	}
	
	public void setGainData(List<AudioData> data){
		dataForGain = data;
	}

}
