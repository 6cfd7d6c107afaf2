/*
 * Hides the download dialog, then offers the file to a user-chosen app as an ACTION_SEND
 * attachment with a "plain/text" type.
 */
package com.welletro.filebrowserfull.runnables;

import android.content.Intent;
import android.net.Uri;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.LogWrapper;

public class EmailLauncher extends SerializableRunnable{

    private static final long serialVersionUID = 813530007046042722L;
    String filePath;
    
    public EmailLauncher(BrowserInterface browserInterface, String fileToAttach) {
        super(browserInterface);
        this.filePath = fileToAttach;
    }
    
    @Override
    public void run() {
        getInterface().hideDownloadForFileDialog();
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        LogWrapper.e("File Path: " + filePath);
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        getInterface().getActivity().startActivity(Intent.createChooser(emailIntent, getInterface().getActivity().getResources().getText(R.string.choose_app)));
    }

}
