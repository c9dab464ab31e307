/*
 * Starts a drag when a row is long-pressed, then on each move takes the row under the finger,
 * moves the dragged entry to that index in the shared list, and tells the adapter to redraw. The
 * drag ends on finger up or cancel. The adapter must be a BaseAdapter over the same list passed to
 * setPyramicOrder, or the rows shown and the list drift apart.
 */
package com.lorsalia.schs.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A list whose rows are reordered by long-pressing a row and dragging it. The rows are moved in
 * the list given to setPyramicOrder, which must be the list the adapter shows. It measures to
 * show all its rows, since it sits inside a ScrollView.
 */
public class DynamicListView extends ListView {

	private ArrayList<String> mPyramicOrder;
	/**
	 * INVALID_POSITION means no drag is in progress.
	 */
	private int mDragPosition = INVALID_POSITION;

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mDragPosition = position;
				// Keep the ScrollView around from taking the drag
				getParent().requestDisallowInterceptTouchEvent(true);
				// Consuming the long press stops a normal item click from also firing.
				return true;
			}
		});
	}

	public void setPyramicOrder(ArrayList<String> pyramicOrder) {
		mPyramicOrder = pyramicOrder;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDragPosition != INVALID_POSITION) {
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				// Move the dragged item to the row under the finger
				int position = pointToPosition((int) event.getX(), (int) event.getY());
				if (position != INVALID_POSITION && position != mDragPosition) {
					// Moving from 0 to 2 in [A, B, C, D] removes A to give [B, C, D], then inserts
					// it to give [B, C, A, D], so A ends at the row under the finger.
					mPyramicOrder.add(position, mPyramicOrder.remove(mDragPosition));
					mDragPosition = position;
					((BaseAdapter) getAdapter()).notifyDataSetChanged();
				}
				// Moves are consumed during a drag so the list does not scroll under the finger.
				return true;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
				mDragPosition = INVALID_POSITION;
		}
		// Up and cancel still reach ListView so that its own touch state is reset.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A very large AT_MOST height lets the list measure every row instead of one screen's
		// worth; the shift keeps the size within the bits a MeasureSpec can hold.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
