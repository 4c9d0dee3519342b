package eu.renmetra.prorecord.activities.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView for the how-to-use pages. It reports every size change, so the page can be rendered
 * for the current width and height.
 */
public class HowToUseView extends AppCompatTextView {
    private OnSizeChangedListener mListener;

    public HowToUseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null) {
            mListener.onSizeChanged(w, h);
        }
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h);
    }
}
