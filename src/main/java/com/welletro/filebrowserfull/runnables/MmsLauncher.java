package com.welletro.filebrowserfull.runnables;

import android.content.Intent;
import android.net.Uri;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.browser.BrowserInterface;

public class MmsLauncher extends SerializableRunnable{

    private static final long serialVersionUID = 813530007046042722L;
    String filePath;
    
    public MmsLauncher(BrowserInterface browserInterface, String fileToAttach) {
        super(browserInterface);
        this.filePath = fileToAttach;
    }
    
    @Override
    public void run() {
        getInterface().hideDownloadForFileDialog();
        Intent mmsIntent = new Intent(android.content.Intent.ACTION_SEND);
        mmsIntent.setType("image/*");
        // Adds an empty "sms_body" extra alongside the attachment stream, so the file is sent with
        // no message text.
        mmsIntent.putExtra("sms_body", "");
        mmsIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        getInterface().getActivity().startActivity(Intent.createChooser(mmsIntent, getInterface().getActivity().getResources().getText(R.string.choose_app)));
    }

}
