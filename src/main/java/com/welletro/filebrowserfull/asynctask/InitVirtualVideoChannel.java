/*
 * Creates video virtual channels for a URI on its own thread. Back on the browser handler's
 * thread, it then either shows a channel error or requests a video boost for the source. run
 * stores the result of createVideoVirtualChannels in channelresult and posts runPost, which calls
 * onPostExecute. A result of -1 means failure, and any other value is treated as success.
 */
package com.welletro.filebrowserfull.asynctask;

import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelHandler;

public class InitVirtualVideoChannel extends Thread {
    
      int channelresult = 0;
      String uri;
      BrowserInterface  mBrowserInterface;
      String videoSource;
      Runnable runPost = new Runnable() {
        public void run() {
          onPostExecute();
        }
      };
      public InitVirtualVideoChannel(String aUri, BrowserInterface binterface,String source ) {
        super("InitVirtualVideoChannel");
        uri = aUri;
        mBrowserInterface = binterface;
        videoSource=source;
      }
    
      @Override
      public void run() {
        channelresult = 0;
        LogWrapper.e("Creating Video Channel");          
        channelresult = JingleWrapper
                  .getInstance().createVideoVirtualChannels(uri);
              LogWrapper.e("Done with result Creating Video Channel"); 
             mBrowserInterface.getBrowserHandler().post(runPost);
            }
       
    
      public void onPostExecute(){
        if (mBrowserInterface != null) {
            // Only -1 counts as failure; 0 or any other code leads to the boost request.
            if (channelresult == -1) {
              mBrowserInterface.showChannelErrorDialog();
            } else { // success.

              VirtualChannelHandler.vcRequestVideoBoost(videoSource, VirtualChannelHandler.OVER_AETHER);
            }
          }
        }
    }
