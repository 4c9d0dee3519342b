/*
 * Draws loudness data as stacked bars of point cells, with a 0 dB to -92 dB scale and a marker at
 * the silence-cut level read from app preferences. setOptions must run before the first draw, and
 * setData supplies bar heights counted in cells. onDraw then lazily builds paints and an
 * AudioChart sized from the view, turns the heights into positioned cells and draws them. The
 * chart goes into a bitmap that is reused until data is prepared again, while the frame, labels
 * and marker are drawn afresh on each pass. Exceptions from setup and preparation are swallowed,
 * so nothing is drawn until both steps succeed.
 */
package eu.renmetra.prorecord.visuals.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;

import java.util.ArrayList;
import java.util.List;

public class AudioView extends View
{
    public static final String TAG = "AudioView";
    public static final int VIEW_TYPE_LOUDNESS = 1;
    public static final int VIEW_TYPE_FREQUENCY = 2;
    protected static final String MAX_VOLUME_ON_SCALE_TEXT = "0 dB";
    protected static final String MIN_VOLUME_ON_SCALE_TEXT = "-92 dB";
    /**
     * Height of the dB scale; the marker position measures up from -92 dB.
     */
    protected static final int MIN_VOLUME_VALUE = 92;
    protected Paint mBorderPaint;
    protected Paint mTextPaint;
    protected Paint silencePointerPaint;
    protected Paint silencePointerLinePaint;
    protected int mBorderColor = Color.GRAY;
    protected int scaledFontSize;

    protected Point resolution;
    protected int viewHeight;
    protected int viewWidth;

    protected boolean isInitialized = false;
    protected boolean isDataSet = false;
    protected boolean isDataPrepared = false;
    protected boolean areOptionsSet = false;
    protected boolean needsRepaint = true;

    /**
     * Pixel margin on every side of the chart area; the scale labels sit inside it.
     */
    protected int borderPadding = 40;
    protected int viewType = VIEW_TYPE_LOUDNESS;

    protected List<Short> data;
    protected List<AudioData> preparedData = new ArrayList<>();

    protected Bitmap cachedImage;
    protected Bitmap.Config cachedImageConfig;

    protected AudioChart chart;
    protected Point pointSize;
    /**
     * Together with dataRefreshTime, decides whether the cached bitmap is stale: it is rebuilt
     * when data was prepared at or after the last render.
     */
    protected long cacheRefreshTime;
    protected long dataRefreshTime;

    protected AppController appController;


    public AudioView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Needs viewWidth and viewHeight from onSizeChanged, so it runs only from onDraw, after
     * layout. Cell size splits the inner area evenly: width 1000 with padding 40 and 92 columns
     * gives round(920 / 92) = 10 px.
     */
    protected void init(Canvas canvas) throws Exception
    {
        if(!areOptionsSet) {
            throw new Exception("Chart options not set.");
        }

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

        cachedImageConfig = Bitmap.Config.ARGB_8888;


        int pointWidth = (short)Math.round((float)(viewWidth - (borderPadding * 2))/resolution.x);
        int pointHeight = (short)Math.round((float)(viewHeight - (borderPadding * 2))/resolution.y);;
        pointSize = new Point(pointWidth, pointHeight);
        chart = new AudioChart(canvas, pointSize, borderPadding);
        chart.init();
        isInitialized = true;
        Logger.log(TAG, "View size in onInit: " + viewWidth + "x" + viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Each lazy step is retried on every draw until it succeeds, because a failure leaves its
        // flag false.
        if (!isInitialized) {
            try {
                init(canvas);
            } catch (Exception e) {
            }
        }


        if (isDataSet && !isDataPrepared) {
            try {
                prepareData();
                dataRefreshTime = System.currentTimeMillis();
            } catch (Exception e) {
            }
        }

        if (isInitialized && isDataPrepared)
        {
            Logger.log(TAG, "Needs repaint.");
            int ltpadding = borderPadding / 4;
            int lblValueYAdjust = ltpadding * 3;
            int workStartWidth = borderPadding;
            int workWidth = viewWidth - (borderPadding * 2);
            int workEndWidth = workStartWidth + workWidth;
            int workHeight = viewHeight - (borderPadding * 2);

            int workStartHeight = borderPadding;
            int workEndHeight = workStartHeight + workHeight;

            // Frame of the chart
            canvas.drawRect(workStartWidth - 2, workStartHeight, workStartWidth, workEndHeight, mBorderPaint);
            canvas.drawRect(workStartWidth, workEndHeight - 2, workEndWidth, workEndHeight, mBorderPaint);

            Logger.log(TAG, "Data time vs cacheTime: " + dataRefreshTime + " / " + cacheRefreshTime);

            // Both times start at 0, so the first draw always renders. A later setData forces
            // preparation again, and its new dataRefreshTime makes a fresh bitmap.
            if(dataRefreshTime >= cacheRefreshTime)
            {
                cachedImage = Bitmap.createBitmap(viewWidth, viewHeight, cachedImageConfig);
                Canvas c = new Canvas(cachedImage);
                chart.setCanvas(c);
                chart.setData(preparedData);
                chart.draw();
                cacheRefreshTime = System.currentTimeMillis();
                canvas.drawBitmap(cachedImage, 0, 0, null);
                Logger.log(TAG, "draw from new");
            } else
            {
                canvas.drawBitmap(cachedImage, 0, 0, null);
                Logger.log(TAG, "draw from cache.");
            }

            // Scale lables
            canvas.drawText(MAX_VOLUME_ON_SCALE_TEXT, 0, lblValueYAdjust, mTextPaint);
            canvas.drawText(MIN_VOLUME_ON_SCALE_TEXT, 0, viewHeight - ltpadding, mTextPaint);

            // Pixels per dB over the chart's inner height, as the bars are scaled. With viewHeight
            // 400 and padding 40 that is 320 / 92 ≈ 3.48.
            float sPScale = (float)workHeight / MIN_VOLUME_VALUE;

            // The preference must hold an integer dB string, or parseInt throws. Using the scale
            // above, -40 dB gives round(52 * 3.48) = 181 px above the bottom line.
            String cutSilenceValString = appController.appPreferences.getCurrentValue("AUDIO_CUTSILENCE_VALUE");
            int cutSilenceVal = Math.round((Integer.parseInt(cutSilenceValString) + MIN_VOLUME_VALUE) * sPScale);
            canvas.drawRect(workStartWidth, workEndHeight - cutSilenceVal,
                    workEndWidth, workEndHeight, silencePointerPaint);
            // Pointer A
            canvas.drawRect(workStartWidth, workEndHeight - cutSilenceVal,
                    workEndWidth, workEndHeight - cutSilenceVal + 4, silencePointerLinePaint);


            needsRepaint = false;
        }
    }


    /**
     * Must be called before the first draw. resolution gives columns by cell rows, and
     * appController supplies the silence preference read on each draw.
     */
    public void setOptions(Point resolution, int type, AppController appController)
    {
        this.resolution = resolution;
        this.viewType = type;
        this.areOptionsSet = true;
        this.needsRepaint = true;
        this.appController = appController;
    }

    /**
     * Only sets flags and keeps the list by reference; conversion to cells waits for the next
     * onDraw.
     */
    public void setData(List<Short> data)
    {
        this.data = data;
        isDataSet = true;
        isDataPrepared = false;
        needsRepaint = true;
    }

    /**
     * For the loudness type only, a bar height h becomes h cells stacked from the bottom line,
     * typed by thirds of resolution.y: with y 30, cells 1-10 are C, 11-20 are B and the rest are
     * A. Cell j of bar i sits at x = padding + i * cell width, with its top at the bottom line
     * minus j cell heights. Other view types add nothing here but still mark the data prepared.
     */
    protected void prepareData() throws Exception
    {
        int workStartWidth = borderPadding;
        int workWidth = viewWidth - (borderPadding * 2);
        int workEndWidth = workStartWidth + workWidth;

        int workHeight = viewHeight - (borderPadding * 2);
        int workStartHeight = borderPadding;
        int workEndHeight = workStartHeight + workHeight;

        if(!isDataSet) {
            throw new Exception("Data is not set yet.");
        }
        Logger.log(TAG, "View size in prepareData: " + viewWidth + "x" + viewHeight);
        if (viewType == VIEW_TYPE_LOUDNESS) {
            int pointLevelC = (int) Math.round(Math.floor((float)resolution.y / 3));
            int pointLevelB = pointLevelC * 2;
            int pointLevelA = pointLevelB + pointLevelC;
            int pointType;
            preparedData.clear();
            for (int i = 0; i < data.size(); i++) {
                int barPoints = data.get(i);
                for (int j = 1; j <= barPoints; j++) {
                    if (j <= pointLevelC) {
                        pointType = AudioData.POINT_TYPE_C;
                    } else if (j <= pointLevelB) {
                        pointType = AudioData.POINT_TYPE_B;
                    } else {
                        pointType = AudioData.POINT_TYPE_A;
                    }
                    preparedData.add(new AudioData(new Point(workStartWidth + (pointSize.x * i), workEndHeight - (pointSize.y * j)), pointType));
                }
            }
        }
        isDataPrepared = true;
        needsRepaint = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Stored for init and prepareData. Neither reruns on its own, so setNeedReinitialize is
        // needed for a new size to change cell sizes.
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * invalidate schedules onDraw; the cached bitmap is still reused unless data was prepared
     * again.
     */
    public void setNeedsRepaint()
    {
        needsRepaint = true;
        invalidate();
    }

    /**
     * The next onDraw rebuilds the chart and the cell positions from the current view size and
     * keeps the data already set.
     */
    public void setNeedReinitialize()
    {
        isInitialized = false;
        isDataPrepared = false;
        setNeedsRepaint();
    }
}
