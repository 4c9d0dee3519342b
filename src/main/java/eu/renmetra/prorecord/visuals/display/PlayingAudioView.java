/*
 * Shows the loudness bars of a recording and shades the part already played. setProgress stores a
 * position in bar units and asks for a repaint. onDraw then copies the cached bars bitmap, which
 * is rebuilt only after new data is prepared, and lays a translucent white rectangle across the
 * played bars from the left edge of the work area. Because the shading is painted on the screen
 * canvas after the bitmap, moving the position never redraws the bars.
 */
package eu.renmetra.prorecord.visuals.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;

import com.garvidex.basetools.Logger;

/**
 * This component is used to display loudness of the particular part of the recording
 * while playing track. It uses same drawing methods as AudioView, and it draws recording
 * track position in the view.
 */
public class PlayingAudioView extends AudioView {

	/**
	 * Working progress of the recording
	 */
	private int progress;
	/**
	 * Maximum value of the progress
	 */
	private int maxProgress;
	/**
	 * Paint for drawing position
	 */
	private Paint progressPaint = new Paint();
	private Paint progressLinePaint;

	/**
	 * Paints are set up here, not in init, so reinitialising the view keeps them.
	 */
	public PlayingAudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressPaint.setColor(Color.WHITE);
		progressPaint.setAlpha(60);
		progressLinePaint = new Paint();
		progressLinePaint.setColor(Color.RED);
	}
	
	/**
	 * Progress counts bars, not pixels or time: onDraw multiplies it by the cell width.
	 */
	public void setProgress(int progress){
		this.progress = progress;
		
		setNeedsRepaint();
	}
	
	public void setMaxProgress(int maxProgress){
		this.maxProgress = maxProgress;
	}
	
	/**
	 * Draws default view with the current playback position
	 */
	protected void onDraw(Canvas canvas){
	
		if(!isInitialized)
		try{
			init(canvas);
		}catch(Exception ex){}
	
			
		// dataRefreshTime is stamped only when points are rebuilt, so the bitmap below is redrawn
		// once per setData and reused for every progress update after it.
		if(isDataSet && !isDataPrepared)
		try {
			prepareData();	
			dataRefreshTime = System.currentTimeMillis();
		}catch(Exception ex){}
		
		if(isInitialized && isDataPrepared){
			int lineGap = borderPadding/4;
			int borderGap = lineGap * 3;
			
			int workStartWidth = borderPadding, workWidth = viewWidth - borderPadding*2, workEndWidth = workStartWidth + workWidth;
			int workHeight = viewHeight - borderPadding*2, workStartHeight = borderPadding, workEndHeight = workStartHeight + workHeight;
			

			
			canvas.drawRect(workStartWidth-2, workStartHeight, workStartWidth, workEndHeight, mBorderPaint);
			canvas.drawRect(workStartWidth, workEndHeight - 2, workEndWidth, workEndHeight, mBorderPaint);
			
			Logger.log("AudioView", "Data time vs cacheTime: "+dataRefreshTime+" / "+cacheRefreshTime);
			if(dataRefreshTime >= cacheRefreshTime){
				cachedImage = Bitmap.createBitmap(viewWidth, viewHeight, cachedImageConfig);
				Canvas c =  new Canvas(cachedImage);
				chart.setCanvas(c);
				chart.setData(preparedData);
				chart.draw();
				
				cacheRefreshTime = System.currentTimeMillis();
				canvas.drawBitmap(cachedImage, 0f, 0f, null);
				Logger.log("AudioView", "draw from new");
			}
			else {
				canvas.drawBitmap(cachedImage, 0f, 0f, null);
				Logger.log("AudioView", "draw from cache.");
			}
			
			canvas.drawText("0 dB", 0f, borderGap, mTextPaint);
			canvas.drawText("-92 dB", 0f, viewHeight - lineGap, mTextPaint);
			
			
			
			// The shaded width is progress times the cell width: with 10 px cells and progress 12
			// it covers 120 px from the left edge of the work area.
			float progressScale = pointSize.x;
			Logger.log("AudioView", "rysowanie: progressScale: "+progressScale);
			float progressRectWidth = progress * progressScale;
			Logger.log("AudioView", "rysowanie: progressRect: "+progressRectWidth);
			Logger.log("AudioView", "rysowanie: progress value: "+progress);
			// Drawn after the bitmap and labels so it tints the bars already played; its alpha of
			// 60 keeps them visible.
			canvas.drawRect(workStartWidth, workStartHeight, workStartWidth+progressRectWidth, workEndHeight, progressPaint);
			

			needsRepaint = false;
			
		}
	
	}
	
	/**
	 * Same build as the other loudness views: for the loudness type each bar becomes one point per
	 * filled cell from the bottom, in C, B or A by third of resolution.y. Other types leave the
	 * list unchanged but still set isDataPrepared.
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


}
