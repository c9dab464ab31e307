/*
 * A horizontal scroll container whose scrolling can be paused while graph data is being scrubbed.
 * While setDataScrubbingInProgress(true) holds, it stops intercepting touches and drops its own
 * move events, so a child keeps the gesture. Scroll position changes are passed on to one optional
 * listener, and any exception the listener throws is logged.
 */
package com.lorsalia.schs.ui.widgets.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class GraphScrollView extends HorizontalScrollView {
    private static final String TAG = GraphScrollView.class.getSimpleName();
    private boolean dataScrubbingInProgress = false;
	/**
	 * At most one listener; setting another replaces it, and null turns forwarding off.
	 */
	GraphScrollChangeListener g_listener;

    public GraphScrollView(Context context) {
        super(context);
    }

    public GraphScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        Log.d(TAG, "Click at x= " + x + " y= " + y);

        // Dropping only ACTION_MOVE while scrubbing stops the container from scrolling but still
        // lets down and up events through.
        if (dataScrubbingInProgress && event.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves the whole gesture with the child view while scrubbing.
        if (dataScrubbingInProgress) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setDataScrubbingInProgress(boolean scrubData) {
        dataScrubbingInProgress = scrubData;
    }

    public boolean getDataScrubbingInProgress() {
        return dataScrubbingInProgress;
    }
    
    public interface GraphScrollChangeListener {
    	void onScrollChanged(int l, int t, int oldl, int oldt);
    }
    
    public void setOnScrollChangeListener(GraphScrollChangeListener listener) {
    	g_listener = listener;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	super.onScrollChanged(l, t, oldl, oldt);
	    // An exception from the listener is logged here so it cannot leave the scroll update.
	    try {
	    	if (g_listener != null) {
	    		g_listener.onScrollChanged(l, t, oldl, oldt);
	    	}
	    } catch (Exception e) {
	    	Log.e(TAG, "Error execute onScrollChanged() called back", e);
	    }
    }
}
