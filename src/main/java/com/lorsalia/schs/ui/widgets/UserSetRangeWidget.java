/*
 * Maps thumb values to x positions along a padded track and maps touch x back to values. On touch
 * down the nearer thumb is picked; down and every move then set it, after keeping it on its own
 * side of the other thumb, snapping to the step and clamping to the scale. Both thumb values and
 * the scale live in fields shared by drawing and touch. The listener gets onCreate once the view
 * first has a width and onSeek for each drag step, always with the value after snapping and
 * clamping.
 */
package com.lorsalia.schs.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorsalia.schs.R;

/**
 * A range slider with two thumbs on one scale: index 0 is the low thumb, 1 the high thumb.
 * Values are clamped to the scale and snapped to the step. Only dragging reports onSeek; while
 * dragged, a thumb does not pass the other one.
 */
public class UserSetRangeWidget extends View {

	public interface UserSetRangeWidgetListener {
		/** Called for each thumb once the widget is first laid out. */
		void onCreate(int index, float value);

		/** Called while the user drags thumb index to value. */
		void onSeek(int index, float value);
	}

	/**
	 * With a step of 1, values are whole numbers.
	 */
	private static final float SCALE_STEP = 1;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Inset at each end so that a thumb at either end of the scale is drawn fully inside the
	 * padding.
	 */
	private final float radius;
	private float scaleRangeMin = 0;
	private float scaleRangeMax = 100;
	/**
	 * Starts with both thumbs at the ends of the default scale 0..100.
	 */
	private final float[] thumbValues = {0, 100};
	/**
	 * Index of the thumb chosen at touch down, used by the moves that follow.
	 */
	private int dragged;
	private UserSetRangeWidgetListener listener;

	public UserSetRangeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 12 dp converted to pixels: 24 px at density 2.
		radius = 12 * getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(radius / 3);
	}

	public void setListener(UserSetRangeWidgetListener listener) {
		this.listener = listener;
	}

	public float getScaleStep() {
		return SCALE_STEP;
	}

	public float getScaleRangeMin() {
		return scaleRangeMin;
	}

	public float getScaleRangeMax() {
		return scaleRangeMax;
	}

	public void setScaleRangeMin(float min) {
		scaleRangeMin = min;
		invalidate();
	}

	public void setScaleRangeMax(float max) {
		scaleRangeMax = max;
		invalidate();
	}

	/**
	 * Does not call onSeek.
	 */
	public void setThumbValue(int index, float value) {
		// Snaps to the nearest step before clamping: 49.6 becomes 50, and 140 is then clamped to a
		// max of 100.
		value = Math.round(value / SCALE_STEP) * SCALE_STEP;
		thumbValues[index] = Math.max(scaleRangeMin, Math.min(scaleRangeMax, value));
		invalidate();
	}

	private float trackLeft() {
		return getPaddingLeft() + radius;
	}

	private float trackWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius;
	}

	private float valueToX(float value) {
		// With no padding, width 248 and radius 24, trackLeft is 24 and trackWidth 200, so 50 on
		// 0..100 maps to 24 + 0.5 × 200 = 124.
		return trackLeft() + (value - scaleRangeMin) / (scaleRangeMax - scaleRangeMin) * trackWidth();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A previous width of 0 means the first layout, when the values can first be shown.
		if (oldw == 0 && listener != null) {
			for (int i = 0; i < thumbValues.length; i++)
				listener.onCreate(i, thumbValues[i]);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setColor(getResources().getColor(R.color.LIGHT_GREY));
		canvas.drawLine(valueToX(scaleRangeMin), y, valueToX(scaleRangeMax), y, paint);
		paint.setColor(getResources().getColor(R.color.LIGHT_BLUE));
		canvas.drawLine(valueToX(thumbValues[0]), y, valueToX(thumbValues[1]), y, paint);
		for (float value : thumbValues)
			canvas.drawCircle(valueToX(value), y, radius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Drag the thumb nearest to the touch, and keep the list around from scrolling
				dragged = Math.abs(x - valueToX(thumbValues[0])) <= Math.abs(x - valueToX(thumbValues[1])) ? 0 : 1;
				getParent().requestDisallowInterceptTouchEvent(true);
				// fall through: the thumb jumps to the touch
			case MotionEvent.ACTION_MOVE:
				// The inverse of valueToX: x 124 in the example above gives 50; touches outside
				// the track give values beyond the scale, which setThumbValue clamps.
				float value = scaleRangeMin + (x - trackLeft()) / trackWidth() * (scaleRangeMax - scaleRangeMin);
				// The low thumb cannot rise above the high one, and the high thumb cannot drop
				// below the low one.
				value = dragged == 0 ? Math.min(value, thumbValues[1]) : Math.max(value, thumbValues[0]);
				setThumbValue(dragged, value);
				if (listener != null)
					listener.onSeek(dragged, thumbValues[dragged]);
				break;
		}
		// Returning true for every event keeps the whole gesture coming to this view.
		return true;
	}
}
