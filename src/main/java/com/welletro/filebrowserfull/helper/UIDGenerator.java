package com.welletro.filebrowserfull.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.welletro.filebrowserfull.utils.StringUtils;

import java.util.UUID;

/**
 * Stable id of this device for licence registration.
 */
public final class UIDGenerator {

    private UIDGenerator() {
    }

    /**
     * The id kept under CommonDb.WYSE_LICENSE_UID. The first call takes the device's ANDROID_ID,
     * or a random UUID where the device has none, and keeps it.
     */
    public static String getUID(Context context, ContentResolver resolver) {
        String uid = CommonDb.getKeyValueString(context, CommonDb.WYSE_LICENSE_UID, null);
        if (StringUtils.isEmptyOrNull(uid)) {
            uid = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
            if (StringUtils.isEmptyOrNull(uid)) {
                uid = UUID.randomUUID().toString();
            }
            try {
                CommonDb.setKeyValueString(context, CommonDb.WYSE_LICENSE_UID, uid);
            } catch (Exception e) {
                LogWrapper.e("Unable to keep the device id.", e);
            }
        }
        return uid;
    }
}
