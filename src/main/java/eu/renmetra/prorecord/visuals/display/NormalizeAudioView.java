/*
 * Draws the loudness bars with axes and dB labels, and keeps an off-screen bitmap of the bars that
 * it copies to the screen until new data is prepared.
 */
package eu.renmetra.prorecord.visuals.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.garvidex.basetools.Logger;

/**
 * This component is used for drawing the audio track loudness on other level than AudioView
 */
public class NormalizeAudioView extends AudioView {

	
	public NormalizeAudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Draws loudness control view
	 */
	protected void onDraw(Canvas canvas){
			
		Logger.log("AudioView", "onDraw called.");
		
		if(!isInitialized)
		try{
			init(canvas);
		}catch(Exception ex){}
	
			
		// After setData the points are rebuilt once and dataRefreshTime is stamped, which makes
		// the check below redraw the bitmap.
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

			
			Logger.log("AudioView", "Data time vs cacheTime: "+dataRefreshTime+" / "+cacheRefreshTime);
			// The bitmap is redrawn only when data was stamped at or after the last redraw; passes
			// with no new data just copy the kept image.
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
			
			// Labels go over the copied bitmap at the left edge, 0 dB near the top and -92 dB near
			// the bottom.
			canvas.drawText("0 dB", 0f, borderGap, mTextPaint);
			canvas.drawText("-92 dB", 0f, viewHeight - lineGap, mTextPaint);
			
			needsRepaint = false;
			
		}
	
	}
	
}
