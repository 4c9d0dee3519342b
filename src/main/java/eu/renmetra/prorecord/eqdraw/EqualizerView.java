/*
 * Custom Android View that hosts one EqBox of 32 columns and redraws it continuously. The box is
 * created lazily in onDraw from the measured size, and that first frame creates it without drawing
 * it. Each onDraw sleeps 10 ms and calls invalidate, so frames repeat and show values pushed
 * through setData or addvalue. When the parent leaves the size open, measurement prefers 400 by
 * 100 pixels.
 */
package eu.renmetra.prorecord.eqdraw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class EqualizerView extends View {
    private static final String TAG = EqualizerView.class.getName();
    private int viewHeight = 0;
    private int viewWidth = 0;

    private EqBox eqBox;

    public EqualizerView(Context context) {
        super(context);
        initEqualizer();
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EqualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initEqualizer();
    }

    private void initEqualizer() {
        eqBox = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        viewHeight = this.getMeasuredHeight();
        viewWidth = this.getMeasuredWidth();

        if (eqBox == null) {
            Tr.dpToPixels(this.getContext(), 1);
            // With a ratio of 1, box units equal pixels, so the 32 twenty-unit columns take 640
            // pixels from the left edge.
            eqBox = new EqBox(Color.BLACK, 0, 0 ,viewWidth, viewHeight, 1f, 32);
        } else {
            eqBox.draw(canvas);
        }

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }

        // invalidate schedules the next onDraw, which keeps the redraw loop running while the view
        // is drawn.
        invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Before the first onDraw there is no box yet; onDraw later creates it from the measured
        // size instead.
        if (eqBox != null) {
            eqBox.setBounds(0, 0, w, h);
        }
    }


    /**
     * @param widthMeasureSpec horizontal space requirements as imposed by the parent.
     * The requirements are encoded with
     * {@link android.view.View.MeasureSpec}.
     * @param heightMeasureSpec vertical space requirements as imposed by the parent.
     * The requirements are encoded with
     * {@link android.view.View.MeasureSpec}.
     *
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }



    private int measureWidth(int measureSpec) {
        // The preferred width is room for twenty 20-unit columns, which is 400.
        int preferred = EqLine.WIDTH * 20;
        return getMeasurement(measureSpec, preferred);
    }

    private int measureHeight(int measureSpec) {
        // The preferred height is one bar's height, which is 100.
        int preferred = EqLine.HEIGHT;
        return getMeasurement(measureSpec, preferred);

    }
    /**
     * @param measureSpec      A measureSpec packed into an int
     * @param preferred        To return if the size is unspecified
     * @return                 An appropriate size to use given  measureSpec
     */
    private int getMeasurement(int measureSpec, int preferred) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int measurement;
        // AT_MOST 300 with preferred 400 gives 300. EXACTLY 300 gives 300 whatever is preferred.
        // UNSPECIFIED gives 400.
        switch (MeasureSpec.getMode(measureSpec))  {
            case MeasureSpec.UNSPECIFIED:
                measurement = preferred;
                break;
            case MeasureSpec.AT_MOST:
                measurement = Math.min(preferred, specSize);
                break;
            case MeasureSpec.EXACTLY:
                measurement = specSize;
                break;
            default:
                measurement = preferred;
                break;
        }
        return measurement;
    }

    @Override
    public String toString() {
        return "View size: " + viewWidth + " - " + viewHeight;
    }

    /**
     * Call this and addvalue only after the first onDraw has created the box. Before that eqBox is
     * null and the call throws NullPointerException.
     */
    public void setData(List<Integer> dataList) {
        eqBox.setData(dataList);
    }

    public void addvalue(Integer value) {
        eqBox.addValue(value);
    }

}
