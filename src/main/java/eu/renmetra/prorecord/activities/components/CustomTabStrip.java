/*
 * A PagerTabStrip whose touch handling can be switched off with setSwipeable; it starts out
 * swipeable.
 */
package eu.renmetra.prorecord.activities.components;

import android.content.Context;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomTabStrip extends PagerTabStrip{
	//default
	private boolean swipeable = true;
	
	public CustomTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    if (this.swipeable) {
	        return super.onTouchEvent(ev);
	    }

	    // Returning true consumes the touch, so a non-swipeable strip swallows it without any
	    // tab-strip behaviour.
	    return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    if (this.swipeable) {
	        return super.onInterceptTouchEvent(ev);
	    }

	    // Intercepting every event keeps child views from receiving touches while swiping is off.
	    return true;
	}

	public void setSwipeable(boolean swipeable) {
	    this.swipeable = swipeable;
	}
}
