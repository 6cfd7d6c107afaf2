package com.welletro.filebrowserfull.connectionlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.welletro.filebrowserfull.R;

/**
 * List of connections the user can reorder: pressing a row's sort handle (R.id.sort_icon) picks
 * the row up, a picture of it follows the finger, and lifting the finger drops it on the row
 * under the finger. Dragging is off while no DragAndDropListener is set.
 */
public class ConnectionListView extends ListView {

	private DragAndDropListener mDragAndDropListener;

	/** Position picked up, INVALID_POSITION while no drag is running. */
	private int mStartPosition = INVALID_POSITION;
	/** Position under the finger, where the row will be dropped. */
	private int mDragPosition = INVALID_POSITION;
	/** Picture of the picked row and where its top is drawn. */
	private Bitmap mDragBitmap;
	private int mDragTop;
	/** Distance from the picked row's top to the finger. */
	private int mTouchOffset;

	public ConnectionListView(Context context) {
		super(context);
	}

	public ConnectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConnectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * null turns dragging off and drops a drag in progress without reporting it.
	 */
	public void setDragAndDropListener(DragAndDropListener listener) {
		mDragAndDropListener = listener;
		if (listener == null) {
			clearDrag();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDragAndDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row != null ? row.findViewById(R.id.sort_icon) : null;
				if (handle != null && isOnView(handle, x, y)) {
					startDrag(row, position, y);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mStartPosition == INVALID_POSITION || mDragAndDropListener == null) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mDragTop = y - mTouchOffset;
				// Above the first or below the last row keeps the last row found.
				int position = pointToPosition(0, y);
				if (position != INVALID_POSITION) {
					mDragPosition = position;
				}
				mDragAndDropListener.onDrag(mDragPosition, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				stopDrag(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag(false);
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragTop, null);
		}
	}

	private void startDrag(View row, int position, int y) {
		mDragAndDropListener.onPrepareToDrag();
		mStartPosition = position;
		mDragPosition = position;
		mTouchOffset = y - row.getTop();
		mDragTop = row.getTop();
		if (row.getWidth() > 0 && row.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(mDragBitmap));
		}
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mDragAndDropListener.onStartDrag(position, y);
		invalidate();
	}

	/**
	 * A cancelled gesture drops the row back where it was picked up.
	 */
	private void stopDrag(boolean drop) {
		DragAndDropListener listener = mDragAndDropListener;
		int start = mStartPosition;
		int end = drop ? mDragPosition : mStartPosition;
		clearDrag();
		listener.onStopDrag(end);
		listener.onDrop(start, end);
		listener.onFinishedDragging();
	}

	private void clearDrag() {
		mStartPosition = INVALID_POSITION;
		mDragPosition = INVALID_POSITION;
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		invalidate();
	}

	private boolean isOnView(View child, int x, int y) {
		Rect bounds = new Rect();
		child.getDrawingRect(bounds);
		offsetDescendantRectToMyCoords(child, bounds);
		return bounds.contains(x, y);
	}
}
