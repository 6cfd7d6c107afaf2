/*
 * Runs after an upload completes and refreshes the file list only if the user is still viewing the
 * destination folder on the same MAC. An empty destination URI is taken as the location going
 * offline, and any missing path or MAC means no refresh.
 */
package com.welletro.filebrowserfull.runnables;

import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserListActivity;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.utils.StringUtils;

public class PageRefresher extends SerializableRunnable{


    private static final long serialVersionUID = 813530007046042722L;
    /**
     * Kept apart from the base class reference, so setInterface does not change which interface
     * this class uses; the cast below requires it to be a FileBrowserListActivity.
     */
    private BrowserInterface mbrowserInterface;
    private JSONFile file;

    public PageRefresher(BrowserInterface browserInterface, JSONFile fileToAttach) {
        super(browserInterface);
        this.file = fileToAttach;
        this.mbrowserInterface = browserInterface;
    }

    @Override
    public void run() {
        
        String dstUri = file.getUri();
        String currentPath = mbrowserInterface.getCurrentLookedAtFolder();
        String currentMac = mbrowserInterface.getCurrentMac();

        String dstPath = file.getFullPath();
        String dstMac  = file.getMAC();

        LogWrapper.v("currentPath: "+currentPath);
        LogWrapper.v("currentMac "+currentMac);
        LogWrapper.v("dstPath: "+dstPath);
        LogWrapper.v("dstMac: "+dstMac);


        if( StringUtils.isEmptyOrNull(dstUri) ) {

            LogWrapper.w("Upload location went offline! Ignoring refresh callback.");

        } else if( StringUtils.isEmptyOrNull(currentPath, currentMac, dstPath, dstMac) ) {

            LogWrapper.i("User was doing something else when upload finished, ignoring refresh event.");

        } else if( currentPath.equals(dstPath) && currentMac.equals(dstMac) ) {

            LogWrapper.i("Upload finished, refreshing!");
            ((FileBrowserListActivity)mbrowserInterface).refresh(null,null);

        } 


    }

}
