package com.welletro.filebrowserfull.pendingops;

import com.welletro.filebrowserfull.asynctask.InitVirtualVideoChannel;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelHandler;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelWrapper;

/**
 * "Play" of a remote video, waiting for the Wyse virtual channel: once it is up the video boost
 * is requested over the video channel, which is created first when it is not up for this uri.
 */
public class ShowVideoBoost implements PendingOp {

    private final String videoPath;
    private final String uri;
    private final BrowserInterface mBrowserInterface;

    public ShowVideoBoost(String videoPath, String uri, BrowserInterface browserInterface) {
        this.videoPath = videoPath;
        this.uri = uri;
        this.mBrowserInterface = browserInterface;
    }

    @Override
    public String getUri() {
        return uri;
    }

    /**
     * The channel for a video is opened without a share key.
     */
    @Override
    public String getFileShareKey() {
        return null;
    }

    @Override
    public void handlePendingOp() {
        String videoUri = VirtualChannelWrapper.getInstance().getLastInitilizedVideoVirtualURI();
        if (videoUri != null && videoUri.equals(uri)) {
            LogWrapper.i("Sending virtual channel video boost request over aether.");
            VirtualChannelHandler.vcRequestVideoBoost(videoPath, VirtualChannelHandler.OVER_AETHER);
        } else {
            LogWrapper.i("Creating virtual channel for video streaming.");
            new InitVirtualVideoChannel(uri, mBrowserInterface, videoPath).start();
        }
    }
}
