/*
 * Turns one JSON response for a folder listing into a header object and a list of file entries. It
 * keeps only the entries that the browser's activity type allows, and it stops early when a newer
 * request has begun.
 */
package com.welletro.filebrowserfull.browser;

import com.welletro.filebrowserfull.filebrowser.utils.Constants;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.json.JSONFileBrowserHeader;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperUtils {

    /**
     * Appends entries to the caller's list and returns the header. It returns null when the array
     * is empty, when the header's getBf() is null, or when parsing fails; entries added before a
     * null return stay in the list.
     */
    public static JSONFileBrowserHeader postFilesForFileExplore(List<JSONFile> files, String jsonResponse, int runningLimit, String seqExploreNum, BrowserInterface mBrowserControl, String mac) {

        try {

            JSONArray ja = new JSONArray(jsonResponse);
            if (ja.length() == 0) {
                return null;
            }
            JSONFileBrowserHeader jfb = new JSONFileBrowserHeader(ja.getJSONObject(0));

            // Element 0 is the header, so entries start at index 1: an array of four elements
            // gives one header and three entries.
            for (int ind = 1; ind < ja.length(); ind++) {
                JSONObject entry = ja.getJSONObject(ind);
                JSONFile jf = new JSONFile(entry, jfb, runningLimit, mac);

                // stop once a newer search has been started
                if (runningLimit == 1) {
                    if (!seqExploreNum.equals(String.valueOf(XmppMessages.getLastSearchSeq())))
                        break;
                }


                if (mBrowserControl.getActivityType() == Constants.FOR_COPY_TO || mBrowserControl.getActivityType() == Constants.FOR_MOVE_TO) {
                    // In copy-to and move-to modes, only entries whose getFT() is 3 are kept.
                    if (jf.getFT() == 3) {
                        files.add(jf);
                    }
                } else if (mBrowserControl.getActivityType() == Constants.FOR_REGULAR) {
                    files.add(jf);
                }
            }

            if (jfb.getBf() == null) {
                return null;
            }

            return jfb;
        } catch (JSONException e) {
            LogWrapper.exception(e);
        }

        return null;
    }
}
