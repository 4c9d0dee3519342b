/*
 * Draws the loudness chart with an overlay that shows how far each bar would rise or fall under
 * the gain preference. On each draw it initialises if needed, turns bar heights into cell points
 * once per data set, reads AUDIO_GAIN_VALUE, rebuilds the gain points, and paints bars and then
 * gain cells onto an off-screen bitmap that is copied to the screen. setOptions and setData must
 * have run first, or nothing is drawn.
 */
package eu.renmetra.prorecord.visuals.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Component which draws normalization (loudness control) view
 * 
 *  Extends basic AudioView functionality, with possibilities of drawing
 *  gain levels (levels that are affected by amplifier)
 *
 */
public class GainAudioView extends AudioView {

	protected double gainChange;
	/**
	 * Typed as GainAudioChart so onDraw can hand it gain points and call drawGainLevels.
	 */
	protected GainAudioChart chart;
	protected List<AudioData> preparedGainData;

	public GainAudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// prepareData and prepareGainData only make points for VIEW_TYPE_LOUDNESS.
		viewType = VIEW_TYPE_LOUDNESS;
		preparedData = new ArrayList<AudioData>();
		preparedGainData = new ArrayList<AudioData>();
	}
	
	protected void init(Canvas canvas) throws Exception {
		if (!areOptionsSet)
			throw new Exception("Chart options not set.");

		mBorderPaint = new Paint();
		mBorderPaint.setColor(mBorderColor);

		scaledFontSize = getResources().getDimensionPixelSize(
				R.dimen.audioChartFontSize);

		mTextPaint = new Paint();
		mTextPaint.setTextSize(scaledFontSize);
		mTextPaint.setColor(mBorderColor);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		mTextPaint.setAntiAlias(true);
		
		cachedImageConfig = Bitmap.Config.ARGB_8888;

		// Cell size is the work area divided by the resolution, rounded; width 400, padding 40 and
		// 32 bars give 320 / 32 = 10 px per bar.
		short pointWidth = (short) Math.round(((float) (viewWidth - borderPadding
				* 2))
				/ resolution.x);
		short pointHeight = (short) Math.round(((float) (viewHeight - borderPadding
				* 2))
				/ resolution.y);
		Logger.log("AudioView", "Point size: " + pointWidth + "x" + pointHeight);
		pointSize = new Point(pointWidth, pointHeight);

		// Built with the canvas of the first draw; onDraw later points it at the bitmap's canvas
		// instead.
		chart = new GainAudioChart(canvas, pointSize, borderPadding);
		chart.init();

		isInitialized = true;
		
		Logger.log("AudioView", "View size in onInit: "+viewWidth+"x"+viewHeight);
	}
	
	/**
	 * Draws view
	 */
	protected void onDraw(Canvas canvas){
		
		Logger.log("AudioView", "onDraw called.");
	
		
		// A failed init, such as options not yet set, is swallowed, so this pass draws nothing and
		// the next pass tries again.
		if(!isInitialized)
		try{
			init(canvas);
		}catch(Exception ex){}
	
			
		if(isDataSet && !isDataPrepared)
		try {
			prepareData();	
			dataRefreshTime = System.currentTimeMillis();
		}catch(Exception ex){}

		
		if(isInitialized && isDataPrepared){
			Logger.log("AudioView", "Needs repaint.");
			int lineGap = borderPadding/4;
			int borderGap = lineGap * 3;
			
			int workStartWidth = borderPadding, workWidth = viewWidth - borderPadding*2, workEndWidth = workStartWidth + workWidth;
			int workHeight = viewHeight - borderPadding*2, workStartHeight = borderPadding, workEndHeight = workStartHeight + workHeight;
			
			canvas.drawRect(workStartWidth-2, workStartHeight, workStartWidth, workEndHeight, mBorderPaint);
			canvas.drawRect(workStartWidth, workEndHeight - 2, workEndWidth, workEndHeight, mBorderPaint);
			// A non-numeric gain preference makes parseInt throw out of onDraw.
			String gainValString = appController.appPreferences.getCurrentValue("AUDIO_GAIN_VALUE");
			gainChange = Integer.parseInt(gainValString);
			try{
				// Gain points are rebuilt on every pass, so a changed gain shows without new data;
				// this also stamps dataRefreshTime with the current time, which normally sends the
				// check below to the redraw branch.
				prepareGainData();
			}catch(Exception emm){
				emm.printStackTrace();
			}
			
			Logger.log("AudioView", "Data time vs cacheTime: "+dataRefreshTime+" / "+cacheRefreshTime);
			if(dataRefreshTime >= cacheRefreshTime){
				cachedImage = Bitmap.createBitmap(viewWidth, viewHeight, cachedImageConfig);
				Canvas c =  new Canvas(cachedImage);
				chart.setCanvas(c);
				chart.setData(preparedData);
				chart.setGainData(preparedGainData);
				// Gain cells are drawn after the bars so they lie on top.
				chart.draw();
				chart.drawGainLevels();
				
				cacheRefreshTime = System.currentTimeMillis();
				canvas.drawBitmap(cachedImage, 0f, 0f, null);
				Logger.log("AudioView", "draw from new");
			}
			else {
				canvas.drawBitmap(cachedImage, 0f, 0f, null);
				Logger.log("AudioView", "draw from cache.");
			}
			
			// With padding 40, lineGap is 10 and borderGap 30, so "0 dB" sits at y 30 and "-92 dB"
			// 10 px above the bottom.
			canvas.drawText("0 dB", 0f, borderGap, mTextPaint);
			canvas.drawText("-92 dB", 0f, viewHeight - lineGap, mTextPaint);
			needsRepaint = false;
			
			
		}
		
	}

	/**
	 * For the loudness type, fills each bar from the bottom with one point per cell, by third of
	 * the height: with resolution.y 30, cells 1-10 are C, 11-20 B, 21 and up A. Other types leave
	 * the list as is but still mark it prepared.
	 */
	protected void prepareData() throws Exception{
		int workStartWidth = borderPadding, workWidth = viewWidth - borderPadding*2, workEndWidth = workStartWidth + workWidth;
		int workHeight = viewHeight - borderPadding*2, workStartHeight = borderPadding, workEndHeight = workStartHeight + workHeight;
		if(!isDataSet) throw new Exception("Data is not set yet.");
		
		Logger.log("AudioView", "View size in prepareData: "+viewWidth+"x"+viewHeight);
		
		if(viewType == VIEW_TYPE_LOUDNESS) {
			int pointTypeInc;
			int pointLevelC = (int) Math.round(Math.floor( resolution.y / 3.0f ));
			int pointLevelB = pointLevelC * 2;
			int pointLevelA = pointLevelB + pointLevelC;
			
	
			preparedData.clear();
			
			for(int barIndex = 0; barIndex < data.size(); barIndex++){
				int barPoints = data.get(barIndex);
	
				int j = 1;
				while (j <= barPoints) {
					if (j <= pointLevelC)
						pointTypeInc = AudioData.POINT_TYPE_C;
					else if (j <= pointLevelB)
						pointTypeInc = AudioData.POINT_TYPE_B;
					else
						pointTypeInc = AudioData.POINT_TYPE_A;

					// The point is the top edge of cell j: workEndHeight 360 and 10 px cells put
					// cell 1 at y 350.
					preparedData.add(new AudioData(new Point(workStartWidth
							+ (pointSize.x * barIndex), workEndHeight
							- (pointSize.y * j)), pointTypeInc));
					j++;
				}

			}
		}
		
		
		isDataPrepared = true;
		needsRepaint = true;
	}
	
	protected void prepareGainData() throws Exception{
		
		dataRefreshTime = System.currentTimeMillis();

		int workStartWidth = borderPadding, workWidth = viewWidth - borderPadding*2, workEndWidth = workStartWidth + workWidth;
		int workHeight = viewHeight - borderPadding*2, workStartHeight = borderPadding, workEndHeight = workStartHeight + workHeight;
		if(!isDataSet) throw new Exception("Data is not set yet.");
		if(viewType == VIEW_TYPE_LOUDNESS) {
			preparedGainData.clear();
			
			for(int barIndex = 0; barIndex < data.size(); barIndex++){
				// Bar height after applying the gain (dB) scaled onto the chart resolution
				int barPoints = Math.round(data.get(barIndex) + (((float)gainChange * (float)resolution.y) / MIN_VOLUME_VALUE) );
				short originBarPoints = data.get(barIndex);
				
				// Capped at full height; a bar pushed to zero or below gets no gain points, since
				// the loop never runs.
				if(barPoints > resolution.y) barPoints = resolution.y;
	
				int j = 1;
				while (j <= barPoints) {
					preparedGainData.add(new AudioData(new Point(workStartWidth
							+ (pointSize.x * barIndex), workEndHeight
							- (pointSize.y * j)), AudioData.POINT_TYPE_TRANSPARENT));
					j++;
				}

			}

		}
		
		needsRepaint = true;
	}
	

}
