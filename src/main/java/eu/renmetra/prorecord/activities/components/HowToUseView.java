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

    /**
     * The listener hears of the new size after the layout pass, so that text it sets gets a new
     * layout of its own.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onSizeChanged(w, h);
                }
            });
        }
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h);
    }
}
