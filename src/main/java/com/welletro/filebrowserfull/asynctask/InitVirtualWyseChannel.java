/*
 * Creates the virtual channel for a URI and share key on a worker thread, and skips the work when
 * a connected channel was last initialized for the same URI. A static lock makes concurrent
 * instances run one at a time, so one thread's check and creation do not interleave with
 * another's. After creation, runPost is posted to the browser handler. On a -1 result, it hides
 * the download dialog, removes the URI's files from all queues, shows the error dialog and
 * refreshes the status UI.
 */
package com.welletro.filebrowserfull.asynctask;

import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelWrapper;

public class InitVirtualWyseChannel extends Thread {
  private String uri;
  private String shareKey = null;
  private int channelresult = 0;
  private BrowserInterface mBrowserInterface;
  private static Object channelLock = new Object();
  private Runnable runPost = new Runnable() {
    @Override
    public void run() {
      if (mBrowserInterface != null) {
        if (channelresult == -1) {
          LogWrapper.e("Failed to create virtual channel!");
          mBrowserInterface.hideDownloadForFileDialog();
          QueueManager.getInstance().clearActiveFileByUriFromAllQueues(uri);
          mBrowserInterface.showChannelErrorDialog();
          mBrowserInterface.updateStatusUI(true);
        } else { // success.
          LogWrapper.v("Created virtual channel.");
        }
      }
    }
  };

  public InitVirtualWyseChannel(String aUri, BrowserInterface binterface,
      String key) {
    super("InitVirtualWyseChannel");
    uri = aUri;
    shareKey = key;
    mBrowserInterface = binterface;
  }

  @Override
  public void run() {
    synchronized (channelLock) {
      try {
        // Any exception thrown by the existence check is logged, and creation goes ahead.
        if (VirtualChannelWrapper.getInstance().isVCWysebConnected() == 1
            && (VirtualChannelWrapper.getInstance()
                .getLastInitilizedVirtualURI().equals(uri))) {
          LogWrapper.w("Virtual channel already exists.");
          return;
        }
      } catch (Exception e) {
        LogWrapper.e("something happened", e);
      }
      
      LogWrapper.i("Creating virtual channel for " + uri);
      channelresult = JingleWrapper.getInstance().createWyseVirtualChannels(
          uri, shareKey);

      // Without an interface, the result is not reported to the UI.
      if (mBrowserInterface != null) {
        mBrowserInterface.getBrowserHandler().post(runPost);
      }
    }
  }
}
