/*
 * Declares the operations a file-browser screen offers to the code that drives it. These cover
 * reading and changing browsing state such as the current folder, list index, display type,
 * clipboard and upload location, showing and hiding many dialogs and list views, keeping search
 * state and results, and asking for more file or search entries. Callers hold it as one handle in
 * place of the screen, as HelperUtils does when it reads getActivityType to decide which parsed
 * entries to list. Only signatures are fixed here, so what each call shows or stores depends on
 * the implementing class.
 */
package com.welletro.filebrowserfull.browser;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.adapters.FileArrayAdapter;
import com.welletro.filebrowserfull.filebrowser.fragments.ComputerList;
import com.welletro.filebrowserfull.filebrowser.fragments.FilesList;
import com.welletro.filebrowserfull.filebrowser.utils.RequestMoreListener;
import com.welletro.filebrowserfull.filebrowser.utils.SearchResult;
import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.json.JSONFile;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Every member is public and abstract, so an implementing class must supply all of them.
 */
public interface BrowserInterface {

    public void setLastSearch(String lastSearch);

    /**
     * HelperUtils compares the result with Constants.FOR_COPY_TO, Constants.FOR_MOVE_TO and
     * Constants.FOR_REGULAR; for any other value it lists none of the parsed entries.
     */
    public int getActivityType();

    public boolean isNormalOperation();

    public boolean isPickAndReturn();

    public int getLastSearchMadeFrom();

    public void setLastSearchMadeFrom(int searchFrom);

    public Context getBrowserApplicationContext();

    public Context getBrowserActivityContext();

    public void setUploadLocation(JSONFile location);

    public void showSearchComputers();

    public void hideSearchComputers();

    public void showSearchListView();

    public void hideSearchListView();

    public void setupSearch();

    public void notifyChangeSearchChange();

    public void notifyChanges();

    public void updateMenuVisibility(String search, String loadComputersMenu);

    public void storeCurrentIndex();

    public int getCurrentlyLookedListIndex();

    public void setCurrentlyLookedListIndex(int index);

    public void setCurrentLookedAtFolder(String newFolder);

    public void handlePickAndReturnFinished(Uri returnFile);

    /**
     * The size is passed as a long, so values above Integer.MAX_VALUE can be tested without
     * overflow.
     */
    public boolean isFileSizeLimited(long fileSizeToTest);

    public void showConnections();

    public void showConnectionMenu(Connection connection, int position);

    public List<JSONFile> getClipboard();

    public void setClipboard(List<JSONFile> clipboard);

    public JSONFile getUploadLocation();

    public int getCurrentFileDisplayType();

    public void setCurrentFileDisplayType(int currentType);

    /**
     * The returned value is a plain Object that carries no data; callers can only compare it or
     * synchronize on it.
     */
    public Object getFilesLock();

    public String getCurrentLookedAtFolder();

    public int getLastShowing();

    public void setLastShowing(int setToLast);

    public FileArrayAdapter getFilesAdapter();

    public void hideDownloadForFileDialog();

    public void showDownloadFileDialog(int howToOpen);

    public void showDownloadStatus();

    public void showChannelErrorDialog();

    public void startVideoBoost(int id, String downloadLocation);

    public void showVideoBoostDialog();

    public void hideVideoBoostDialog();

    public void showToast(String string);

    public void showNewFolder();

    public void showUpload();

    public void showRenameFileDialog();

    public void emailLink(boolean emailLink);

    public void showFiles();

    public void showFileMenu(List<JSONFile> files);

    public void showFileFailedDialog();

    public void startSelf(int i, String host, String path);

    public void showFileStatusDialog();

    public void showTransferDialog();

    public void showFileDeleteWarningDialog();

    public void showLocalFileSystem(File localDirectory);

    /**
     * Both maps are keyed by String: pending entries hold one Boolean per key, and results hold
     * one SearchResult per key, which is the type that createSearchResults and updateSearchResults
     * take.
     */
    public Map<String, Boolean> getPendingSearch();

    public Map<String, SearchResult> getSearchResults();

    public void createSearchResults(SearchResult newVersion);

    public void updateSearchResults(SearchResult updatedVersion);

    public void hideOpenLastDownloadedFileDialog();

    public void showOpenLastDownloadedFileDialog(File theFile);

    public void updateStatusUI(boolean finished);

    public void showEditDialog();

    public void setFileToPrintAndFileUriLocation(String filePath, String fileUri);

    public ActiveFile getCurrentClickedActiveFile();

    public void setCurrentClickedActiveFile(ActiveFile activeFile);

    public List<JSONFile> getCurrentClickedFiles();

    public void showShareDialog();

    public void setCameBackFromBrowser(boolean setting);

    public String getLastUri();

    public void showSearchResults(String query);

    /**
     * Returns an int, not a boolean, so callers compare it with specific values instead of testing
     * it as a flag.
     */
    public int isHttpStreamingCapable();

    public Activity getActivity();

    public String getCurrentMac();

    public void refreshUserInfo();

    public Handler getBrowserHandler();

    public ComputerList getComputerList();

    public void showTooBigFileDialog();

    public void printSearchVisibles();

    public void setJustVisitedPath(String path);

    public void setPathToSaveToHistory(String legitPath);

    public void hideFileFragmentPath();

    public boolean purchase(String producID);

    public void showTooBigFileShareDialog();

    public void showUpdateCompanionDialog();

    public void startInitalBrowsing(String macAddress);

    public String getURIofmachineToShow();

    public void updateBrowserPath(String macAddress, String filePath, int mShowing);

    public void setFilesMoreListener(RequestMoreListener reqMore);

    public void setSearchMoreListener(RequestMoreListener reqMore);

    /**
     * The sequence number is passed as a String rather than a number, and so is the one in
     * requestMoreSearch below.
     */
    public void requestMoreFile(String mac, String readPath, String seqExploreNum);

    public void requestMoreSearch(String mac, String filePattern, String seqSearchNum);

    public FilesList getFilesListFragment();

    public void showSharedFilesList();

}
