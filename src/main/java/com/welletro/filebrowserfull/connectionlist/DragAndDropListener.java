package com.welletro.filebrowserfull.connectionlist;

/**
 * Callbacks of a ConnectionListView drag, in this order: onPrepareToDrag, onStartDrag, onDrag for
 * each move, onStopDrag, onDrop and onFinishedDragging.
 */
public interface DragAndDropListener {

	void onPrepareToDrag();

	void onStartDrag(int itemPosition, int y);

	void onDrag(int itemPosition, int y);

	void onStopDrag(int itemPosition);

	void onDrop(int startPosition, int endPosition);

	void onFinishedDragging();
}
