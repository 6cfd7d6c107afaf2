package com.welletro.filebrowserfull.motion;

import android.view.MotionEvent;

/**
 * The session view's view of a MotionEvent: pointer-indexed coordinates for pinch and scroll, and
 * stylus detection with its button mapped to 1 (press), 2 (move) or 3 (right click).
 */
public class WrapMotionEvent {

	protected final MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}

	/**
	 * True when the first pointer is a stylus.
	 */
	public boolean isPenEvent() {
		return event.getPointerCount() > 0
				&& event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
	}

	/**
	 * The pen's barrel button gives 3 (right click), its second button 2 (move without press),
	 * the bare tip 1 (press).
	 */
	public int getButton() {
		int buttons = event.getButtonState();
		if ((buttons & (MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_STYLUS_PRIMARY)) != 0) {
			return 3;
		}
		if ((buttons & (MotionEvent.BUTTON_TERTIARY | MotionEvent.BUTTON_STYLUS_SECONDARY)) != 0) {
			return 2;
		}
		return 1;
	}
}
