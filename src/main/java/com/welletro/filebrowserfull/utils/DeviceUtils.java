/*
 * Reports device traits: the tablet or phone type from Conf, a Cius flag that a constant switch
 * fixes to false, and the audio attenuation that follows from it. It also reports whether external
 * storage is mounted and whether an NFC adapter can be obtained for the running API level.
 */
package com.welletro.filebrowserfull.utils;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;

import com.welletro.filebrowserfull.Conf;

public class DeviceUtils {
	
	// Device type: 0 tablet, 1 phone
	public static boolean isTablet() {
		// A Conf value other than 0 or 1 makes both isTablet and isPhone false.
		switch(Conf.ANDROID_DEVICE_TYPE) {
		case 0:
			return true;
		default:
			return false;
		}
	}
	
	public static boolean isPhone() {
		
		switch(Conf.ANDROID_DEVICE_TYPE) {
		case 1:
			return true;
		default:
			return false;
		}
	}
	
	// Build device type is fixed at build time; 3 is Cius
	public static boolean isCius() {
		boolean result = false;
		switch(0) {
		case 3:
			result = true;
			break;
		}
		return result;
	}
	
	public static float getAudioAttenuation() {
		float attenuation = 1.0f;
		// Because isCius is always false here, this returns 1.0.
		if(isCius()) {
			attenuation = 0.7f;
		}
		return attenuation;
	}
	
	public static boolean isSDCardAvailable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        
        return false;
	}

	public static boolean hasNFC(final Context context) {
		final NfcAdapter adapter = getNfcAdapter(context);

		if (adapter != null) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	public static NfcAdapter getNfcAdapter(final Context context) {
		final int APIVersion = Build.VERSION.SDK_INT;
		NfcAdapter nfcAdapter = null;
		// API 9 has only the no-argument lookup, and later levels pass the context. Below 9 the
		// adapter stays null, so hasNFC reports false.
		if (APIVersion == 9) {
			nfcAdapter = NfcAdapter.getDefaultAdapter();

		} else if (APIVersion > 9) {
			nfcAdapter = NfcAdapter.getDefaultAdapter(context);

		}
		return nfcAdapter;
	}
}
