package eu.renmetra.prorecord.activities.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView that reports its size and line count through UpdateMyLayout, so its container can grow
 * with the text. The listener gets (previous width, previous height, new width, new height, line
 * count, line height).
 */
public class ResizableTextView extends AppCompatTextView {
    private UpdateMyLayout mListener;
    private int lastLineCount = -1;

    public ResizableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnUpdateMyLayoutListener(UpdateMyLayout listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        report(oldw, oldh, w, h);
    }

    /**
     * The line count can change without a size change (a fixed-height view), so it is checked
     * after every layout too.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getLineCount() != lastLineCount) {
            report(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    private void report(int oldw, int oldh, int w, int h) {
        lastLineCount = getLineCount();
        if (mListener != null) {
            mListener.onResize(oldw, oldh, w, h, lastLineCount, getLineHeight());
        }
    }
}
