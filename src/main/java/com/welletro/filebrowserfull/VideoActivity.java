package com.welletro.filebrowserfull;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.welletro.filebrowserfull.dialogs.UpsellPremiumDialog;
import com.welletro.filebrowserfull.filebrowser.utils.Constants;
import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.licensing.AuthorizedActivity;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelHandler;

public class VideoActivity extends AuthorizedActivity {

   private int Over;

   public static final int UPSELL_PREMIUM_DIALOG = 0;

   native int getConnectedFd();

   native int getConnectedPort();
   
   private boolean alreadyStopped;

   private int vidBstPortNum;

   private int vidBstSockfd;

   public int getVidBstPortNum() {
      return vidBstPortNum;
   }

   public void setVidBstPortNum(int vidBstPortNum) {
      this.vidBstPortNum = vidBstPortNum;
   }

   public int getVidBstSockfd() {
      return vidBstSockfd;
   }

   public void setVidBstSockfd(int vidBstSockfd) {
      this.vidBstSockfd = vidBstSockfd;
   }

   native void StartProxy(int port);

   native void StopProxy();

   public native void registerVideoBoost();

   VideoView videoHolder;
   
   Handler handler;

   /**
    * Sleeps on its own thread so the 30-second wait never blocks the UI, then hands the ending to
    * the handler created in onCreate.
    */
   class VideoStopper implements Runnable {

      VideoActivity activity;

      VideoStopper(VideoActivity activity) {
         this.activity = activity;
      }

      @Override
      public void run() {
         try {
            Thread.sleep(30000);
            activity.getHandler().post(new VideoFinisher(activity));
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Checks the stopped flag, so a preview timer that fires after the user has already left
    * neither shows the dialog nor finishes again.
    */
   class VideoFinisher implements Runnable {

      VideoActivity activity;

      VideoFinisher(VideoActivity activity) {
         this.activity = activity;
      }

      @Override
      public void run() {
         if (!activity.isAlreadyStopped()) {
            // onCreateDialog ignores the id and always builds the upsell dialog.
            showDialog(UPSELL_PREMIUM_DIALOG);
            activity.finish();
         }
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.videoactivity);
      this.setAlreadyStopped(false);
      // Created in onCreate before any VideoStopper starts, so the posted finisher always has a
      // handler to run on.
      handler = new Handler();
      videoHolder = (VideoView) this.findViewById(R.id.videoview);

      vidBstPortNum = getIntent().getExtras().getInt("video_boost_rdp");
      Uri vidUri = Uri.parse("http://127.0.0.1:" + vidBstPortNum + "/" + getIntent().getExtras().getString("video_boost_uri"));
      LogWrapper.e("Playing " + vidUri.toString());
      videoHolder.setVideoURI(vidUri);
      // Passing false hides the controller's fast-forward and rewind buttons.
      videoHolder.setMediaController(new MediaController(this, false));
      videoHolder.requestFocus();
      videoHolder.start();

      if (!AppUtils.isSubscribed() && !AppUtils.isPartner()) {
         Toast.makeText(this, R.string.video_preview, Toast.LENGTH_LONG).show();
         new Thread(new VideoStopper(this)).start();
      }
   }

   @Override
   public void onDestroy() {
      // Set first, so a finisher that is still pending sees the flag and does nothing.
      this.setAlreadyStopped(true);
      videoHolder.stopPlayback();
      videoHolder.destroyDrawingCache();
      videoHolder.clearFocus();
      super.onDestroy();
      // Stops the video-boost channel and the native proxy, then resumes the paused file queue and
      // restarts the selected file's operation.
      VirtualChannelHandler.vcStopVideoBoost(VirtualChannelHandler.OVER_AETHER);
      this.StopProxy();
      QueueManager.getInstance().resumeAllFiles();
      ActiveFile activeFile = QueueManager.getInstance().getSelectedFile();
      if (activeFile != null)
         activeFile.startOperation(Constants.ParentFileBrowserActivity);
   }

   public boolean isAlreadyStopped() {
      return alreadyStopped;
   }

   public void setAlreadyStopped(boolean alreadyStopped) {
      this.alreadyStopped = alreadyStopped;
   }

   @Override
   public Handler getHandler() {
      return handler;
   }

   public void setHandler(Handler handler) {
      this.handler = handler;
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog alertDialog = null;
      alertDialog = new UpsellPremiumDialog(this, R.string.upgrade_subscription_t, R.string.upgrade_premium_video).create();
      return alertDialog;
   }
}
