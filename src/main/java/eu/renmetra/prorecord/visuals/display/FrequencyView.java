package eu.renmetra.prorecord.visuals.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;

import java.util.ArrayList;
import java.util.List;

/**
 * Component used for drawing bars from frequency analysis
 */
public class FrequencyView extends View {

	public static final String TAG = "FrequencyView";
	protected FrequencyChart chart;
	protected AppController appController;
	protected int viewWidth, viewHeight, mBorderColor = Color.GRAY;
	protected int scaledFontSize;
	protected Paint mBorderPaint, mTextPaint, silencePointerPaint, silencePointerLinePaint;
	protected boolean isInitialized = false, isDataSet = false, isDataPrepared = false, areOptionsSet = false, needsRepaint = true;
	protected Point resolution, pointSize;
	/**
	 * List with data (bar heights will be calculated based on this)
	 */
	protected List<Short> data;
	protected static final int MIN_VOLUME_VALUE = 92;
	protected int borderPadding = 40;
	protected int viewType = VIEW_TYPE_FREQUENCY;
	
	protected List<AudioData> preparedData = new ArrayList<AudioData>();
	public static final int VIEW_TYPE_LOUDNESS = 1;
	public static final int VIEW_TYPE_FREQUENCY = 2;

	public FrequencyView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Needs setOptions first, so resolution is set. A bar's width and a point's height are the
	 * work area (the view minus borderPadding on both sides) divided by the chart resolution, then
	 * rounded.
	 */
	protected void init(Canvas canvas) throws Exception{
		if(!areOptionsSet) throw new Exception("Chart options not set.");
		
		mBorderPaint = new Paint();
		mBorderPaint.setColor(mBorderColor);
	
		scaledFontSize = getResources().getDimensionPixelSize(R.dimen.audioChartFontSize);
		
		mTextPaint = new Paint();
		mTextPaint.setTextSize(scaledFontSize);
		mTextPaint.setColor(mBorderColor);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		mTextPaint.setAntiAlias(true);
		
		
		silencePointerPaint = new Paint();
		silencePointerPaint.setColor(Color.WHITE);
		silencePointerPaint.setAlpha(60);
		silencePointerLinePaint = new Paint();
		silencePointerLinePaint.setColor(Color.RED);
		
		// Example: width 480, padding 40, resolution.x 50 gives 400 / 50 = 8 px per bar.
		short pointWidth = (short)Math.round(((float)(viewWidth - borderPadding * 2)) / resolution.x);
		short pointHeight = (short)Math.round(((float)(viewHeight - borderPadding * 2)) / resolution.y);
		pointSize = new Point(pointWidth,pointHeight);	
		
		chart = new FrequencyChart(canvas, pointSize, borderPadding);
		chart.init();
		
		isInitialized = true;
	}

	/**
	 * Init waits for the first draw so it can use viewWidth and viewHeight, which onSizeChanged
	 * sets before the first onDraw. If init or prepareData throws, its flag stays false and the
	 * next draw tries again.
	 */
	protected void onDraw(Canvas canvas){
		
		
		if(!isInitialized)
		try{
			init(canvas);
		}catch(Exception ex){}
	
			
		if(isDataSet && !isDataPrepared)
		try {
			prepareData();	
		}catch(Exception ex){}
		
		// Every draw paints the whole chart, since the canvas is not kept between draws.
		if(isInitialized && isDataPrepared){
			
			int workStartWidth = borderPadding, workWidth = viewWidth - borderPadding*2, workEndWidth = workStartWidth + workWidth;
			int workHeight = viewHeight - borderPadding*2, workStartHeight = borderPadding, workEndHeight = workStartHeight + workHeight;
			
			if(preparedData.size() == 0) { }

			chart.setCanvas(canvas);
			chart.setData(preparedData);
			chart.draw();
			
			// Height of the silence threshold marker, scaled from the dB range onto the view
			float sPScale = (float) workHeight;
			sPScale = sPScale / MIN_VOLUME_VALUE;
			String cutSilenceValString = appController.appPreferences.getCurrentValue("AUDIO_ACTIVE_CUTSILENCE_VALUE");
			// The preference is parsed as an integer dB value. Adding MIN_VOLUME_VALUE moves -92
			// dB to height 0. Example: viewHeight 400 and padding 40 give a work height of 320
			// and a scale of 320 / 92 ≈ 3.48, so -46 dB comes out at round(46 * 3.48) = 160 px
			// above the bottom. A non-numeric value throws out of onDraw.
			int cutSilenceVal = Math.round(( Integer.parseInt(cutSilenceValString) + MIN_VOLUME_VALUE) * sPScale);
			// A translucent fill runs from the bottom of the work area up to the threshold, and a
			// 4 px red line sits on its top edge.
			canvas.drawRect(workStartWidth, (workEndHeight - cutSilenceVal), workEndWidth, workEndHeight, silencePointerPaint);
			canvas.drawRect(workStartWidth, (workEndHeight - cutSilenceVal), workEndWidth, (workEndHeight - cutSilenceVal + 4), silencePointerLinePaint);
			needsRepaint = false;
		}
	
	}
	
	/**
	 * Chart creation options must be set before data is set.
	 * @param chartMatrixResolution Represents size of the chart (number of points), x is number of bars and y is number of points per bar
	 * @param viewType
	 * @param appController 
	 */
	public void setOptions(Point chartMatrixResolution, int viewType, AppController appController){
		// Stores the resolution only. A change takes effect after setNeedReinitialize, because
		// point size is computed in init.
		this.resolution = chartMatrixResolution;
		this.viewType = viewType;
		areOptionsSet = true;
		needsRepaint = true;	
		this.appController = appController;
	}
	
	/**
	 * 
	 * @param data Heights of the bars (number of points per bar, starting from bottom of the view)
	 */
	public void setData(List<Short> data){
		// Keeps the list itself, not a copy, and prepareData reads it on the next draw.
		this.data = data;
		isDataSet = true;
		isDataPrepared = false;
		needsRepaint = true;
	}
	
	/**
	 * Makes one AudioData per grid cell. In frequency mode each bar gets transparent cells above
	 * its height and coloured cells below it: the lowest third is C, the middle third B and the
	 * rest A. Example: resolution.y 30 gives limits 10 and 20, so a bar of 25 has 10 C, 10 B, 5 A
	 * and 5 transparent cells. A height above resolution.y gets no transparent cells and runs past
	 * the top. Other view types leave preparedData empty but still count as prepared.
	 */
	protected void prepareData() throws Exception{
		int workStartWidth = borderPadding, workWidth = viewWidth - borderPadding*2, workEndWidth = workStartWidth + workWidth;
		int workHeight = viewHeight - borderPadding*2, workStartHeight = borderPadding, workEndHeight = workStartHeight + workHeight;
		if(!isDataSet) throw new Exception("Data is not set yet.");
		if(viewType == VIEW_TYPE_FREQUENCY) {
			int pointTypeInc;
			int pointLevelC = (int) Math.round(Math.floor( resolution.y / 3.0f ));
			int pointLevelB = pointLevelC * 2;
			int pointLevelA = pointLevelB + pointLevelC;
	
			// Cleared so a second prepare doesn't add to the previous points.
			preparedData.clear();
			
			for(int barIndex = 0; barIndex < data.size(); barIndex++){
				int barPoints = data.get(barIndex);
				
				int j = barPoints + 1;
				while(j <= resolution.y){
					// y counts up from the bottom edge of the work area. The top of cell j is at
					// workEndHeight - j * pointSize.y.
					preparedData.add( new AudioData( new Point( workStartWidth + ( pointSize.x * barIndex ), workEndHeight - ( pointSize.y * j ) ), AudioData.POINT_TYPE_TRANSPARENT ) );
					j++;
				}
				
				j = 1;
				while(j <= barPoints){
					if(j <= pointLevelC) pointTypeInc = AudioData.POINT_TYPE_C;
					else if(j <= pointLevelB) pointTypeInc = AudioData.POINT_TYPE_B;
					else pointTypeInc = AudioData.POINT_TYPE_A;
					preparedData.add( new AudioData( new Point( workStartWidth + ( pointSize.x * barIndex ), workEndHeight - ( pointSize.y * j ) ), pointTypeInc ) );
					j++;
				}
				
			}
		}
		
		isDataPrepared = true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
	    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
	    this.setMeasuredDimension(parentWidth, parentHeight);
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh){
		// init and prepareData use these sizes. A resize after init needs setNeedReinitialize to
		// recompute point size and cell positions.
		viewWidth = w; viewHeight = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setNeedsRepaint(){	
		needsRepaint = true;
		invalidate();
	}
	
	/**
	 * Makes init and prepareData run again on the next draw.
	 */
	public void setNeedReinitialize(){
		isInitialized = false;	
		isDataPrepared = false;
		setNeedsRepaint();
	}
	
	
	
}
