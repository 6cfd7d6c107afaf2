/*
 * Shared numeric settings for session views, covering zoom, timing, touch tolerances, padding and
 * buffer sizes; as interface fields they are usable unqualified by implementers.
 */
package com.welletro.filebrowserfull.session;

public interface SessionConstants {
	float MAX_SCALE = 4.0F;
	float ZOOM_FACTOR = 0.200000F; 
	long ZOOM_CONTROLS_TIMEOUT = 3200;
	int TIME_FUZZ = 500;
	int ZERO = 0;
	float IME_SCROLL_PERCENTAGE = 0.70F;
	float PZ_DISTANCE_TRESHOLD = 7.0F;
	float PZ_SCALE_ADJUST = 0.18F;
	int GRAPHICS_UPDATE_NO = 0;
	int GRAPHICS_UPDATE_YES = 1;
	int AUDIO_BUFFER_SIZE = 32768;
	int DOUBLETAP_FUZZ = 18;
	int NLA_POPUP_DISMISS_DELAY = 2000;
	long EXTRA_KEYS_DELAY = 150;
	int TOP_PADDING = 5;
	int BOTTOM_PADDING = 130;
	int RIGHT_PADDING = 130;	
	
}
