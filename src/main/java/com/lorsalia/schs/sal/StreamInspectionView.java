/*
 * Keeps the last sample array it was given and, on each draw, scales it so that its minimum sits
 * on the bottom edge and its maximum on the top, with the samples spread evenly from the left edge
 * to the right. update is the only writer and onDraw the only reader.
 */
package com.lorsalia.schs.sal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the latest inspection buffer (ECG_VIS) as a trace, scaled to fill the view.
 */
public class StreamInspectionView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Empty at first, so nothing is drawn before the first update.
	 */
	private float[] samples = new float[0];

	public StreamInspectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(2);
	}

	/**
	 * Called from the activity's onResume; the view draws only on update, so there is nothing to
	 * resume.
	 */
	public void onResume() {
	}

	/**
	 * Called from the activity's onPause; nothing runs in the background.
	 */
	public void onPause() {
	}

	/**
	 * Replaces the trace with these samples. Call on the UI thread.
	 */
	public void update(float[] values) {
		// The array is kept by reference; changes the caller makes to it later appear on the next
		// draw.
		samples = values;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (float v : samples) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		// With 0 or 1 samples the divisor is zero or negative, but the loop below then draws
		// nothing.
		float xScale = getWidth() / (samples.length - 1f);
		// A flat trace is drawn along the bottom
		float yScale = max > min ? getHeight() / (max - min) : 0;
		// Example: with height 200, min -1 and max 3, yScale is 50, so a sample of 3 lands at y 0
		// and a sample of -1 at y 200.
		for (int i = 1; i < samples.length; i++)
			canvas.drawLine((i - 1) * xScale, getHeight() - (samples[i - 1] - min) * yScale,
					i * xScale, getHeight() - (samples[i] - min) * yScale, paint);
	}
}
