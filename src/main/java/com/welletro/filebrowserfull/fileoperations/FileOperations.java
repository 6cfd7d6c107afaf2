/*
 * Builds the on-device path for a remote file by joining the file's bare name to external storage
 * when the SD card check passes, or to the app data folder when it does not, using
 * FileSystem.localPathConverter.
 */
package com.welletro.filebrowserfull.fileoperations;

import android.os.Environment;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.utils.DeviceUtils;

public class FileOperations {
	public static String getLocalPath(JSONFile lastClickedJsonFile) {
		if (DeviceUtils.isSDCardAvailable()) {
			return FileSystem.getInstance().localPathConverter(
					Environment.getExternalStorageDirectory().getAbsolutePath(),
					lastClickedJsonFile.getFullPath());
		} else {
			return FileSystem.getInstance().localPathConverter(
					Conf.APP_DATA_FOLDER.getAbsolutePath(),
					lastClickedJsonFile.getFullPath());
		}
	}
}
