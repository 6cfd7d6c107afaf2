/*
 * Parses a received file-listing payload into JSONFile entries on a worker thread, then finishes
 * the UI update on the browser's handler. run fills the shared fields header, files, macAddress
 * and connection. It drops stale folder listings, may append a new-folder placeholder and starts
 * icon fetching. It then posts runPost, which reads those fields on the handler's thread. runPost
 * strips a trailing request-more marker and either fills the folder adapter (type 0) or merges the
 * entries into the per-MAC search results.
 */
package com.welletro.filebrowserfull.asynctask;

import android.app.Activity;
import android.util.Log;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.actionbar.ActionBarCallback;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.browser.HelperUtils;
import com.welletro.filebrowserfull.filebrowser.utils.RequestMoreListener;
import com.welletro.filebrowserfull.filebrowser.utils.SearchResult;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.json.JSONFileBrowserHeader;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parses received file data and posts it to the browser.
 */
public class PostReceivedFiles extends Thread {
  private String data;
  private Connection connection;
  private BrowserInterface exploreCallback;
  private ActionBarCallback abCallback;
  /**
   * 0 means a folder listing and any other value takes the search-results path in runPost; 1 also
   * skips the new-folder placeholder and limits icon requests to the first file.
   */
  private int fileType = 0;
  private JSONFileBrowserHeader header;
  private String mIndex;
  private List<JSONFile> files;
  private String macAddress;
  /**
   * Set in runPost when the last entry has FT 1; it chooses between a live RequestMoreListener and
   * an inert one built from nulls and false.
   */
  boolean isLastRequestMore = false;

  public PostReceivedFiles(String dataToProcess, Activity act, String uri,
      int type, String index) {
    super("PostReceivedFiles");
    data = dataToProcess;
    exploreCallback = (BrowserInterface) act;
    abCallback = (ActionBarCallback) act;
    fileType = type;
    mIndex = index;
    files = new ArrayList<JSONFile>();
    // Looked up once from the presence map by uri; it keys the search results and pending-search
    // maps and is handed to every listener and browser update.
    macAddress = AutoDiscovery.getPresenceMap().getMAC(uri);
  }

  @Override
  public void run() {
    // The helper fills files in place and returns the header; a null header leaves runPost with
    // only a generic change notification.
    header = HelperUtils.postFilesForFileExplore(files, data, fileType, mIndex,
        exploreCallback, macAddress);
    if (fileType == 0) {
      // Discard the received files if they don't belong to the last request
      if (!mIndex.equals(String.valueOf(XmppMessages.getLastSentMessageID()))) {
        files.clear();
      }
    }
    if (header != null) {
      // Only at the root, where no folder is being looked at, and never for type 1.
      if (StringUtils.isEmptyOrNull(exploreCallback
          .getCurrentLookedAtFolder()) && fileType != 1) {
        String newFolder = exploreCallback.getActivity().getString(
            R.string.new_folder);
        JSONFile newFolderPlaceHolder = IOUtils.createNewFolderItem(new File(
            newFolder), 2);
        int lastItem = files.size() - 1;
        // An empty list gets no placeholder, and a list already ending in one is not given a
        // second.
        if (lastItem >= 0 && files.get(lastItem) != null
            && !files.get(lastItem).isNewFolderItem()) {
          files.add(newFolderPlaceHolder);
        }
      }
      if (Conf.LOW_MEMORY) {
        Log.w("PocketCloud", "Low memory, ignoring icon request.");
      } else {
        if (files.size() > 0) {
          // For type 1 only the first entry gets an icon request.
          if (fileType == 1) {
            List<JSONFile> firstfile = new ArrayList<JSONFile>();
            firstfile.add(files.get(0));
            new IconRequester(firstfile, exploreCallback
                .getBrowserActivityContext()).start();
          } else {
            new IconRequester(files, exploreCallback
                .getBrowserActivityContext()).start();
          }
        }
      }
    }
    // Only the search path uses the connection, handing it to a new SearchResult; for type 0 it
    // stays null.
    if (fileType != 0) {
      connection = ConnectionManager.getAutomaticConnectionForMac(
          (Activity) exploreCallback, macAddress);
    }

    // All adapter and callback work happens in runPost on the browser handler, after the fields
    // above are set.
    exploreCallback.getBrowserHandler().post(runPost);
  }

  private Runnable runPost = new Runnable() {
    @Override
    public void run() {
      if (header == null) {
        if (fileType == 0) {
          // We don't pass this one by index, we can just run the generic
          // notifyChanges.
          exploreCallback.notifyChanges();
        } else {
          exploreCallback.notifyChangeSearchChange();
        }
      } else {
        String tag = null;
        // A trailing item of type 1 marks that more results can be requested
        if (files.size() > 0
            && files.get(files.size() - 1).getFT() == 1) {
          // The marker's tag is kept for the next request and the marker is removed so it never
          // reaches an adapter.
          isLastRequestMore = true;
          tag = files.get(files.size() - 1).getTG();
          files.remove(files.size() - 1);
        }
        if (fileType == 0) {
          exploreCallback.getFilesAdapter().addAll(files);
          abCallback.setProgressIndicatorEnabled(false);
          RequestMoreListener listener;
          if (isLastRequestMore) {
            // The listener carries the current folder from header.getBf() and the marker's tag;
            // the inert listener below switches further requests off.
            listener = new RequestMoreListener(abCallback, exploreCallback,
                header.getBf(), tag, null, macAddress, fileType, true);
          } else {
            listener = new RequestMoreListener(null, null, null, null, null,
                null, 0, false);
          }
          exploreCallback.setFilesMoreListener(listener);
          exploreCallback.notifyChanges();
          // Path, menu visibility and upload location are all derived from the same header.getBf()
          // folder.
          exploreCallback.updateBrowserPath(header.getBf(), macAddress,
              fileType);
          exploreCallback.updateMenuVisibility(header.getBf(), macAddress);
          exploreCallback.setUploadLocation(IOUtils.convertFileToJson(
              header.getBf(), true, fileType, macAddress));
          exploreCallback.setCurrentFileDisplayType(fileType);
        }
        // Search results
        else {
          // Marks a search as pending for this MAC before its results are merged.
          exploreCallback.getPendingSearch().put(macAddress, true);
          RequestMoreListener listener;
          if (isLastRequestMore) {
            // The indicator stays on while more search pages can still be requested.
            abCallback.setProgressIndicatorEnabled(true);
            // Unlike the folder case, the search listener gets the folder name from header.getIn()
            // and no folder object.
            listener = new RequestMoreListener(abCallback, exploreCallback,
                null, tag, header.getIn().getFolderName(), macAddress,
                fileType, true);
          } else {
            abCallback.setProgressIndicatorEnabled(false);
            listener = new RequestMoreListener(null, null, null, null, null,
                null, 0, false);
          }
          // A MAC that already has results gets the new entries appended and its listener
          // replaced; otherwise a new SearchResult is created, stored and announced.
          if (exploreCallback.getSearchResults().containsKey(macAddress)) {
            SearchResult searchResult = exploreCallback.getSearchResults().get(
                macAddress);
            LogWrapper.w("Adding results to "
                + searchResult.getConnection().getName());
            searchResult.getAdapter().addAll(files);
            searchResult.setListener(listener);
            searchResult.getFileAdapter().notifyDataSetChanged();
          } else {
            SearchResult search_result = new SearchResult(macAddress,
                connection, files, listener, new Date(), exploreCallback);
            exploreCallback.getSearchResults().put(macAddress, search_result);
            exploreCallback.updateSearchResults(search_result);
          }
          abCallback.prepareMenuItems();
        }
      }
    }
  };
}
