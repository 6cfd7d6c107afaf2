/*
 * Runs a local file search on a worker thread and posts the hits to the browser as the search
 * result keyed "local". A static instance and flag track the current search: Create clears RUNNING
 * when a previous instance exists, and each run stamps a fresh UUID into the static searchId. When
 * the search finishes, the posted runnable publishes results only if several checks pass. This run
 * must still be the newest, the flag must be set, the sequence number must match the last one
 * sent, and a local search must be pending; otherwise the results are dropped.
 */
package com.welletro.filebrowserfull.asynctask;

import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.filebrowser.utils.PhoneConnectionListAdapter;
import com.welletro.filebrowserfull.filebrowser.utils.RequestMoreListener;
import com.welletro.filebrowserfull.filebrowser.utils.SearchResult;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class LocalFileSearch extends Thread {
    /**
     * Holds the UUID of the most recently started run, so an older run that finishes late fails
     * the check in the callback and does not publish.
     */
    private static UUID searchId;
    
    public static boolean RUNNING=false;
    private String searchTag;
    private int attributes;
    private BrowserInterface mInterface;
    public static LocalFileSearch self=null;
    private File startFolder;
    private int seqId;

    // Callback on UI thread.
    private List<JSONFile> foundFiles;
    private Runnable run = new Runnable() {
      public void run() {
        // searchId == local compares references, which matches because run assigns the same UUID
        // object to both.
        if (RUNNING==true && searchId == local
                && seqId == XmppMessages.getLastSearchSeq()
                && mInterface.getPendingSearch()
                    .containsKey("local")) {
          mInterface.getPendingSearch()
              .put("local", true);

          // An existing "local" result is redisplayed as it is, so this run's foundFiles are not
          // used in that case.
          if (mInterface.getSearchResults()
              .containsKey("local")) {
            mInterface.updateSearchResults((SearchResult) mInterface.getSearchResults()
                .get("local"));
          } else {
            Connection connection = new PhoneConnectionListAdapter();
            RequestMoreListener listener = new RequestMoreListener(
                null, null, null, null, null, null, 0,
                false);
            Date utilDate = null;
            try {
              // A fixed date is parsed here; if parsing fails, utilDate stays null and is passed
              // on as null.
              utilDate = new SimpleDateFormat(
                  "yyyy/MM/dd").parse(
                  "2000/01/01");
            } catch (Exception e) {
              LogWrapper.e("Failed to format date.", e);
            }
            SearchResult search_result = new SearchResult(
                "local", connection, foundFiles,
                listener, utilDate, mInterface);

            mInterface.getSearchResults().put("local",
                search_result);
            mInterface.updateSearchResults(search_result);
          }
        }
      }
    };
    public static void cancel(){
        RUNNING=false;
    }
    public static LocalFileSearch Create(BrowserInterface browserinterface, String searchTag, int att,File startFolder,int seqNo) {
    
         // RUNNING is static, so both clearing it here and setting it in the constructor affect
         // whichever search is already running.
         if (self!=null)RUNNING=false;
         self=new LocalFileSearch(browserinterface,searchTag,att,startFolder,seqNo);
         return self;
    }

    private  LocalFileSearch(BrowserInterface browserinterface, String searchTag, int att,File startFolder,int seqNo) {
      super("LocalFileSearch");
      this.searchTag = searchTag;
      mInterface = browserinterface;
      this.attributes = att;
      this.startFolder = startFolder;
      this.seqId = seqNo;
      RUNNING = true;
      
    }

    protected void onCancelled() {
        RUNNING=false;
    }

    public boolean isRunning() {
      return RUNNING;
    }

    private UUID local;
    @Override
    public void run() {
     
      // A new UUID per run keeps runs distinguishable in the callback even when sequence numbers
      // repeat.
      local = UUID.randomUUID();
      searchId=local;
      RUNNING=true;
      LogWrapper.v("Local search is running in: " + startFolder.getAbsolutePath());
      foundFiles = IOUtils.searchLocal(this, startFolder, attributes, searchTag, 1, mInterface);
      // The freshness checks and UI updates run on the handler's thread, not on this worker.
      mInterface.getBrowserHandler().post(run);
    }
}
