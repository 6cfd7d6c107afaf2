package com.welletro.filebrowserfull.runnables;

import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserListActivity;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.io.File;

/**
 * Deletes the source file of a move operation and refreshes the view if needed.
 *
 */
public class DeleteRunnable extends SerializableRunnable {

    private final String srcPath;
    private final String srcMac;
    private final String dstMac;
    private final String dstPath;
    private final BrowserInterface mBrowserInterface;

    private static final long serialVersionUID = 813530007046042722L;

    /**
     * Creates the delete runnable.
     *
     * @param browserInterface The browser interface to use.
     * @param srcPath The source path.
     * @param srcMac The source mac address.
     * @param dstMac The destination mac address.
     * @param dstPath The destination path.
     */
    public DeleteRunnable(BrowserInterface browserInterface, String srcPath, String srcMac, String dstMac, String dstPath) {
        super(browserInterface);
        this.mBrowserInterface = browserInterface;
        this.srcPath = srcPath;
        this.srcMac = srcMac;
        this.dstMac = dstMac;
        this.dstPath = dstPath;
    }

    @Override
    public void run() {

        // At this point we will delete the file.
        // If the UI is currently looking at the dst or the src, refresh the view
        LogWrapper.w("(move operation) Deleting file " + srcPath);
        // The parent is kept so the folder can be compared with the view after the file is
        // removed.
        File srcFile = new File(srcPath);
        // getParent returns null when the path has no separator, and then the source comparison
        // never matches.
        String parentPath = srcFile.getParent();

        try {
            srcFile.delete();
        } catch (SecurityException e) {
            LogWrapper.e("Unable to delete file, not enough permissions?");
        }

        // The refresh checks below run whether or not the delete succeeded.
        String currentMac = mBrowserInterface.getCurrentMac();
        String currentPath = mBrowserInterface.getCurrentLookedAtFolder();
        // The length check keeps a root "/" as it is. For example, "/sdcard/Download/" becomes
        // "/sdcard/Download".
        String ps = IOUtils.detectFileSeperatorType(currentPath);
        // Strip the trailing separator so the path compares with the parent path
        if(currentPath != null && currentPath.endsWith(ps) && currentPath.length() > 1) {
            currentPath = currentPath.substring(0, currentPath.length()-1);
        }
        LogWrapper.v("currentMac=" + currentMac + ", currentPath=" + currentPath);
        LogWrapper.v("dstMac=" + dstMac + ", dstPath=" + dstPath);
        LogWrapper.v("srcMac=" + srcMac + ", parentPath=" + parentPath);

        // dstPath is compared as a folder, but srcPath is compared through its parent. The
        // destination is checked first, so at most one refresh happens. The cast requires the
        // interface to be a FileBrowserListActivity.
        if (!StringUtils.isEmptyOrNull(currentMac, currentPath, dstMac, dstPath) && currentPath.equals(dstPath) && currentMac.equals(dstMac)) {
            // Something in the destination folder has been deleted, refresh.
            ((FileBrowserListActivity)mBrowserInterface).refresh(null, null);
        } else if (!StringUtils.isEmptyOrNull(currentMac, currentPath, srcMac, srcPath) && currentPath.equals(parentPath) && currentMac.equals(srcMac)) {
            // Something in the source folder has been deleted, refresh.
            ((FileBrowserListActivity)mBrowserInterface).refresh(null, null);
        }
    }

}
