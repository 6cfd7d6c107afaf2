/*
 * Maps a volume number to one of the SOUND_* selections, in bands of 20.
 */
package com.welletro.filebrowserfull.utils;

public class SoundUtils {

	public final static int TAP_SOUND = 1;
	public final static int SOUND_NO_SOUND = 0;
	public final static int SOUND_LOW = 1;
	public final static int SOUND_HIGH = 2;
	public final static int SOUND_AUTO = 3;
	public final static int SOUND_ON_SERVER = 4;

	public static int getAudioSelection(int volume) {
		// 0 - 20 No Sound
		// 20 - 40 Low Sound
		// 40 - 60 High Sound
		// 60 - 80 Auto
		// > 80 On Server
		int ret = SOUND_ON_SERVER;
		// Each band includes its upper edge: 20 means no sound and 21 low. Negative values and
		// anything above 80 give SOUND_ON_SERVER.
		if (volume >= 0 && volume <= 20) {
			ret = SOUND_NO_SOUND;
		} else if (volume > 20 && volume <= 40) {
			ret = SOUND_LOW;
		} else if (volume > 40 && volume <= 60) {
			ret = SOUND_HIGH;
		} else if (volume > 60 && volume <= 80) {
			ret = SOUND_AUTO;
		} else {
			ret = SOUND_ON_SERVER;
		}
		return ret;
	}

}
