package com.welletro.filebrowserfull.cloud;

import java.io.File;

/**
 * Used for communicating details about the Shared File,
 * such as what needs to be downloaded.
 */
public interface SharedFileObserver {

	/**
	 * Get SharedFile metadata
	 *
	 * @return SharedFile
	 */
	public SharedFile getSelectedFile();

	/**
	 * Signifies when download has been canceled
	 */
	public void onCancel();

	/**
	 * Pass the downloaded file to the external handler
	 *
	 * @return the File
	 */
    public File getDownloadedFile();

    /**
     * Signifies a selected action
     * @param flag
     */
    public void onAction(int flag);
    
}
