/*
 * Draws a loudness chart as stacked blocks inside a padded work area, with a translucent band
 * marking the silence-cut level. setOptions must come before the first draw, since init refuses to
 * run without it, and setData stores raw bar heights. onDraw lazily runs init, which sizes one
 * block from the view size and the resolution grid, and then prepareData, which turns each bar
 * into positioned, level-coloured blocks. The axes, chart, scale labels and silence band are
 * painted only when both steps have succeeded. setNeedReinitialize clears both steps so the next
 * draw redoes them.
 */
package eu.renmetra.prorecord.visuals2.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.SpeedTester;

import java.util.ArrayList;
import java.util.List;

public class PerformaceAudioView extends View {

    public static final String TAG = "AudioView";
    
    // view types
    public final static int VIEW_TYPE_LOUDNESS = 1;
    public final static int VIEW_TYPE_FREQUENCY = 2;
    
    protected AppController appController;

    // min value on vertical axis data
    protected final static int MIN_VOLUME_VALUE = 92;
    
    // description of max and min volume values on chart scale
    protected final static String MIN_VOLUME_ON_SCALE_TEXT = "-" + MIN_VOLUME_VALUE + " dB";
    protected final static String MAX_VOLUME_ON_SCALE_TEXT = "0 dB";

    protected int mBorderColor = Color.GRAY;
    protected Paint mBorderPaint;
    protected Paint mTextPaint;
    protected Paint silencePointerPaint;
    protected Paint silencePointerLinePaint;
    
    protected AudioChart chart;
    
    // some flags
    protected boolean isInitialized = false;
    protected boolean isDataSet = false;
    protected boolean isDataPrepared = false;
    protected boolean areOptionsSet = false;
    protected boolean needsRepaint = true;
    
    // sizes of things
    protected int borderPadding = 40;
    protected int scaledFontSize;
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Pixel size of one chart block, set by init; prepareData reads it, so init must have run
     * first.
     */
    protected Point pointSize;

    protected int viewType =  VIEW_TYPE_LOUDNESS;
    /**
     * Grid size in blocks: x is the number of bars across, y the number of blocks in a full bar.
     */
    protected Point resolution;
    /**
     * Raw bar heights, each counted in blocks.
     */
    protected List<Short> data;
    
    /**
     * Blocks built from data by prepareData and handed to the chart on each draw.
     */
    protected List<AudioData> preparedData = new ArrayList<AudioData>();
    
    public PerformaceAudioView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    protected void init(Canvas canvas) throws Exception{
        
        // Without options, resolution is null; onDraw swallows this exception, so nothing is drawn
        // and init is tried again on the next draw.
        if (!areOptionsSet) throw new Exception("Chart options not set.");
        
        mBorderPaint = new Paint();
        mBorderPaint.setColor(mBorderColor);

        scaledFontSize = getResources().getDimensionPixelSize(R.dimen.audioChartFontSize);

        // text on labels paint
        mTextPaint = new Paint();
        mTextPaint.setTextSize(scaledFontSize);
        mTextPaint.setColor(mBorderColor);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setAntiAlias(true);
        
        // silence cut level indicator paint
        silencePointerPaint = new Paint();
        silencePointerPaint.setColor(Color.WHITE);
        silencePointerPaint.setAlpha(60);
        silencePointerLinePaint = new Paint();
        silencePointerLinePaint.setColor(Color.RED);
        
        // size of big point
        int pointWidth = (short) Math.round((float) (viewWidth - borderPadding * 2) / resolution.x);
        int pointHeight = (short)Math.round((float) (viewHeight - borderPadding * 2) / resolution.y);
        
        // set point size and chart
        Logger.log(TAG, "Point size: "+pointWidth + "x" + pointHeight);
        pointSize = new Point(pointWidth, pointHeight);
        chart = new AudioChart(canvas, pointSize, borderPadding);
        chart.init();
        
        isInitialized = true;
        
        Logger.log(TAG, "View size in onInit: "+viewWidth + "x" + viewHeight);

    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        SpeedTester sp1 = new SpeedTester("chart.onDraw");
        sp1.start();
        
        // A failed init or prepareData is caught and ignored below, leaving its flag false so the
        // next draw tries again; the chart is painted only once both have succeeded.
        Logger.log(TAG, "onDraw called.");
        
        // init view
        if (!isInitialized)
            try { this.init(canvas); } catch(Exception e) {};
            
        // prepare data if neccessary
        if (isDataSet && !isDataPrepared)
            try { this.prepareData();} catch(Exception e) {};
        
        // Every draw paints the whole chart, since the canvas is not kept between draws.
        if (isInitialized && isDataPrepared) {
            
            Logger.log(TAG, "Needs repaint.");
   
            // Label offsets come from the padding: with padding 40, the top label baseline sits at
            // 30 and the bottom one 10 px above the view's bottom.
            final int lineGap = borderPadding/4;
            final int borderGap = (borderPadding/4)*3;

            // size of work area
            final int workStartWidth = borderPadding;
            final int workWidth = viewWidth - (borderPadding*2);
            final int workEndWidth = workStartWidth + workWidth;
            final int workHeight = viewHeight - (borderPadding*2);
            final int workStartHeight = borderPadding;
            final int workEndHeight = workStartHeight + workHeight;
            
            // draw left and bottom axis line
            canvas.drawRect(workStartWidth-2, workStartHeight, workStartWidth, workEndHeight, mBorderPaint);
            // Both axes are 2 px thick; the left one lies just outside the work area's left edge
            // and the bottom one just inside its bottom edge.
            canvas.drawRect(workStartWidth, workEndHeight-2, workEndWidth, workEndHeight, mBorderPaint);
            
            // set chart canvas and visualize
            chart.setCanvas(canvas);
            // The canvas can differ between draws, so the chart gets the current one before
            // drawing the prepared blocks.
            chart.setData(this.preparedData);
            chart.draw();

            // draw scale description
            canvas.drawText(MAX_VOLUME_ON_SCALE_TEXT, 0, borderGap, mTextPaint);
            canvas.drawText(MIN_VOLUME_ON_SCALE_TEXT, 0, viewHeight-lineGap, mTextPaint);
            
            // draw cut silence level
            float sPScale = workHeight / (float)MIN_VOLUME_VALUE;
            String cutSilenceValString = appController.appPreferences.getCurrentValue("AUDIO_CUTSILENCE_VALUE");
            // Maps a dB preference to a height above the bottom axis: with a 920 px work area each
            // dB is 10 px, so a stored value of -40 gives (-40 + 92) × 10 = 520 px. The preference
            // must parse as an integer.
            int cutSilenceVal = Math.round(sPScale * (Integer.parseInt(cutSilenceValString) + MIN_VOLUME_VALUE) );
            // A translucent white band fills from the bottom axis up to that level, and a 4 px red
            // line marks its top edge.
            canvas.drawRect(workStartWidth, workEndHeight-cutSilenceVal, workEndWidth, workEndHeight, silencePointerPaint);
            canvas.drawRect(workStartWidth, workEndHeight-cutSilenceVal, workEndWidth, workEndHeight-cutSilenceVal+4, silencePointerLinePaint);
            
            needsRepaint = false;
            
        }

        sp1.stop();
        
    }

    /**
     * Must be called before the first draw; it does not invalidate, and a changed resolution only
     * takes effect after setNeedReinitialize.
     */
    public void setOptions(Point resolution, int viewType, AppController appController) {
        this.resolution = resolution;
        this.viewType = viewType;
        this.areOptionsSet = true;
        this.needsRepaint = true;
        this.appController = appController;
    }

    /**
    * Set data ready to visualise.
    */  
    public void setData(List<Short> data) {
        // Data is marked unprepared so the next draw rebuilds the blocks; no redraw is requested
        // here.
        this.data = data;
        this.isDataSet = true;
        this.isDataPrepared = false;
        this.needsRepaint = true;
    }
    
    /**
    * Prepare data ready to visualize.
    */  
    protected void prepareData() throws Exception{
        
        // size of work area
        final int workStartWidth = borderPadding;
        final int workWidth = viewWidth - (borderPadding*2);
        final int workEndWidth = workStartWidth + workWidth;
        final int workHeight = viewHeight - (borderPadding*2);
        final int workStartHeight = borderPadding;
        final int workEndHeight = workStartHeight + workHeight;
        
        // The work-area sizes above come from the recorded view size; of these, workStartWidth and
        // workEndHeight place the blocks.
        if (!isDataSet) throw new Exception("Data is not set yet.");
        Logger.log(TAG, "View size in prepareData: "+viewWidth + "x" + viewHeight);

        // color of each big point level
        if (this.viewType == VIEW_TYPE_LOUDNESS) {
            // Splits a full bar into three equal colour bands: a resolution.y of 27 gives C up to
            // block 9, B up to 18 and A above that.
            int pointLevelC = (int)Math.round(Math.floor(resolution.y / 3.0f));
            int pointLevelB = pointLevelC * 2;
            int pointLevelA = pointLevelB + pointLevelC;
    
            int pointType;
            int barPoints;
            
            // Only this view type rebuilds the blocks; other view types leave preparedData
            // unchanged.
            preparedData.clear();
            for (int index = 0; index < data.size(); index ++) {
                barPoints = (int)data.get(index);
                for(int j = 1; j <= barPoints; j++) {
                    if (j <= pointLevelC) pointType = AudioData.POINT_TYPE_C;
                    else if (j <= pointLevelB) pointType = AudioData.POINT_TYPE_B;
                    else pointType = AudioData.POINT_TYPE_A;
                    // Block j of bar index sits at x = 40 + 8 × index and one block height higher
                    // per level; a bar of 12 gives 12 blocks, 9 of type C and 3 of type B.
                    preparedData.add(new AudioData(new Point(workStartWidth+pointSize.x*index, workEndHeight-(pointSize.y*j)), pointType));
                }
            }
    
        }
        
        this.isDataPrepared = true;
        this.needsRepaint = true;
        
    }
    
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        
        // set size of view according to parent
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the size the parent offers in each spec as is.
        this.setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
    }

    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // These sizes feed init and prepareData but are only recorded here, so after a resize
        // setNeedReinitialize is needed to recompute block size and positions.
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setNeedsRepaint() {
        this.needsRepaint = true;
        // invalidate schedules onDraw, which repaints in full from the blocks already prepared.
        this.invalidate();
    }
    
    public void setNeedReinitialize() {
        // Clearing both flags makes the next draw rerun init and prepareData, picking up new sizes
        // or a new resolution.
        this.isInitialized = false;
        this.isDataPrepared = false;
        this.setNeedsRepaint();
    }

}
