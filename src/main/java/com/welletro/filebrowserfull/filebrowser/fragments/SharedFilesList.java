package com.welletro.filebrowserfull.filebrowser.fragments;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.SupportActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.actionbar.ActionBarCallback;
import com.welletro.filebrowserfull.cloud.AuthTracker;
import com.welletro.filebrowserfull.cloud.PocketCloudSession;
import com.welletro.filebrowserfull.cloud.SessionListener;
import com.welletro.filebrowserfull.cloud.SharedDialog;
import com.welletro.filebrowserfull.cloud.SharedFile;
import com.welletro.filebrowserfull.cloud.SharedFileAdapter;
import com.welletro.filebrowserfull.cloud.SharedFileObserver;
import com.welletro.filebrowserfull.helper.EmailHelper;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SharedFilesList extends ParentFragment implements SessionListener, SharedFileObserver, AbsListView.OnScrollListener
{
    private ActionBarCallback abCallback;

    // Contains files that are currently being shared but are found in the
    // cloud.
    private SharedFileAdapter adapter;
    private ListView listView;
    private View emptyListView;

    // The file that is currently selected.
    private SharedFile selectedFile;

    // The thread responsable for downloading the selected file to local
    // storage.
    private DownloadFileTask downloadThread;

    private int MAX_ITEM_REQUEST = 20;
    private int ITEM_OFFSET = 0;

    // The file that is returned after completing the download.
    private File downloadedFile;

    private Handler mHandle;

    // If set to true, we will stop downloading asap.
    private boolean cancelDownload = false;

    // If true, the shared files adapter has been hit, and the next x files
    // need to be displayed.
    private boolean requestMoreFiles = false;

    // If set to true, we are still waiting for a shared files request to
    // return.
    private boolean requestPending = false;

    /**
     * Called when the fragment is initially attached to its activity. You must
     * take the ActionBarCallback associated to the activity so we can
     * enable/disable the progress indicator when loading files.
     * 
     * @param activity
     */
    @Override
    public void onAttach(SupportActivity activity)
    {
        super.onAttach(activity);
        // This cast throws ClassCastException if the hosting activity does not implement
        // ActionBarCallback.
        abCallback = (ActionBarCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mHandle = new Handler();
    }

    /**
     * Constructs the view with the shared files list browser.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.phone_filebrowser_files_list, null);
        view.findViewById(R.id.path_layout_id).setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.file_browser_fileslist_id);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnScrollListener(this);

        emptyListView = view.findViewById(R.id.empty_list);
        listView.setAdapter(getAdapter());

        view.findViewById(R.id.drop_here_layout).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // No menu is inflated. The chosen row is kept in selectedFile, and the action picked in
        // the dialog comes back through onAction(), which works on that file.
        selectedFile = adapter.getItem(info.position);

        showDialog(-3);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // abCallback and the session callbacks need an attached activity.
        if (!isAttached)
        {
            LogWrapper.w("Ignoring onHiddenChanged() event because activity is detached.");
            return;
        }

        // Enable/disable the appropriate menu items.
        abCallback.prepareMenuItems();

        // When the fragment is hiding, remove the listener from the session.
        if (hidden)
        {
            // Unregistering while hidden stops session callbacks from reaching this fragment. The
            // list is cleared and then reloaded from offset 0 when the fragment is shown again.
            PocketCloudSession.getInstance().unregisterCallback("sharedlist");
            clear();
        }
        // Otherwise re-register the listener on the screen.
        else
        {
            PocketCloudSession.getInstance().registerCallback("sharedlist", this);
            loadContent(false);
        }
    }

    /**
     * Loads files from the session, or starts the session if the user is not
     * authorized yet.
     * 
     * @param refresh
     *            If true, the adapter is emptied and the pagination counter
     *            reset first.
     */
    public synchronized void loadContent(boolean refresh)
    {
        if (refresh)
        {
            clearAll();
        }

        if (PocketCloudSession.getInstance().isAuthorized())
        {
            LogWrapper.i("The user is authenticated, requesting shared files.");

            // Enable progress indicator when loading new files.
            abCallback.setProgressIndicatorEnabled(true);

            Thread task = getSharedFilesTask(ITEM_OFFSET, MAX_ITEM_REQUEST);
            task.start();
        }
        else
        {
            // If we are not authenticated start the authentication process.
            AuthTracker.clearAttempts();

            LogWrapper.w("The user is not authenticated yet.");
            setLoadingViewEnabled(true);
            // The list is filled later by onAuthenticated(), once the session reports success.
            PocketCloudSession.getInstance().startSession();
        }
    }

    private void setLoadingViewEnabled(boolean val)
    {
        emptyListView.findViewById(R.id.loading_spinner).setVisibility(val ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds to the given adapter the entries.
     * 
     * @param files
     *            a list of shared files to add.
     */
    private synchronized void addAll(final List<SharedFile> files)
    {
        // This is called from the fetch thread. The adapter and views are only touched on the
        // handler's thread, which is the one that ran onCreate.
        mHandle.post(new Runnable() {
            @Override
            public void run()
            {
                adapter.addAll(files);
                setLoadingViewEnabled(false);
                adapter.notifyDataSetChanged();

                // Disable progress indicator when loading new files.
                abCallback.setProgressIndicatorEnabled(false);
            }

        });
    }

    /**
     * Asyncronously fetches the list of shared files for this account.
     */
    private Thread getSharedFilesTask(final int offset, final int entries)
    {
        // Set before the thread starts, so a scroll that goes idle in the meantime cannot start a
        // second page request. It is cleared once the update is posted, not once the adapter has
        // changed.
        requestPending = true;

        return new Thread("SharedFilesTaskGetter") {
            @Override
            public void run()
            {
                addAll(PocketCloudSession.getInstance().getSharedFiles(offset, entries));
                requestPending = false;
            }
        };
    }

    @Override
    public void onException()
    {
        LogWrapper.e("Got an exception callback! What was the operation?");
        showDialog(3);
    }

    @Override
    public void onAuthenticated()
    {
        AuthTracker.clearAttempts();
        LogWrapper.i("The user is authenticated, getting shared files list!");
        // This always fetches the first page of 20, whatever ITEM_OFFSET holds. The list and the
        // offset are reset first, on the handler's thread, before that page is added.
        clear();
        Thread task = getSharedFilesTask(0, 20);
        task.start();
    }

    @Override
    public void onAction(int itemId)
    {
        switch (itemId)
        {
            case R.string.download:
                LogWrapper.i("Download file.");

                // Show the download dialog.
                showDialog(-1);

                // The link arrives through onReceiveLink(), which starts the actual download.
                Thread task = getDirectLinkTask();
                task.start();
                break;
            case R.string.email_link:
                // Share a link to the hosted file link.
                String subject = getSafeActivity().getResources().getString(R.string.share_email_subject);
                String body = getSafeActivity().getResources().getString(R.string.share_cloud_link_body);
                String fileName = selectedFile.getFileName();
                String url = selectedFile.getUrl();

                EmailHelper.launchChooser(getSafeActivity(), subject, body, fileName, url);
                break;
            case R.string.copy_link:
                copyToClipboard();
                Toast.makeText(getSafeActivity(), R.string.copied_link, Toast.LENGTH_LONG).show();
                break;
            case R.string.stop_sharing:
                LogWrapper.i("Stop sharing.");

                // Remove the shared file and call the stop sharing task.
                adapter.remove(selectedFile);
                Thread unshareTask = getStopSharingTask();
                unshareTask.start();
                break;
            default:
                // Do nothing
                break;
        }
    }

    private void showDialog(int dialog)
    {
        // Any dialog already registered under the "dialog" tag is removed first, so only one is
        // ever shown.
        dismissDialog();

        SharedDialog newFragment = SharedDialog.newInstance(dialog, this);
        newFragment.show(getFragmentManager(), "dialog");
    }

    private void dismissDialog()
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }

        ft.commit();
    }

    /**
     * This task stops sharing the file that has been selected by the user.
     */
    private Thread getStopSharingTask()
    {
        return new Thread("ShareingTaskStopper") {
            @Override
            public void run()
            {
                PocketCloudSession.getInstance().stopSharingFile(selectedFile);
            }
        };
    }

    private Thread getDirectLinkTask()
    {
        return new Thread("DirectLinkTaskGetter") {
            @Override
            public void run()
            {
                PocketCloudSession.getInstance().getDirectLink(selectedFile);
            }
        };
    }

    /**
     * Copy the url of the selected file to the clipboard.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void copyToClipboard()
    {
        final String text = selectedFile.getUrl();

        // Before Honeycomb only the text clipboard exists. Later versions store the link as a URI
        // clip.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSafeActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
        else
        {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSafeActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newUri(getSafeActivity().getContentResolver(), "URI", Uri.parse(text));
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * If the request finishes, proceed to downloading the file to local
     * storage.
     * 
     * @param isCloud
     * @param fileState
     * @param url
     * @param uploadUrl
     */
    @SuppressLint("NewApi")
    @Override
    public void onReceiveLink(boolean isCloud, int fileState, String url, String uploadUrl)
    {
        try
        {
            switch (fileState)
            {
                // Download from the specified url.
                case 0:
                    LogWrapper.i("File is ready for download at " + url);

                    downloadThread = new DownloadFileTask(url, selectedFile);
                    // Cleared so that getDownloadedFile() does not return the previous download
                    // while this one is still running.
                    downloadedFile = null;

                    // Start downloading the file from the given server.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        downloadThread.execute(new Void[] { null, null, null });
                    }
                    else
                    {
                        // On Honeycomb and later, plain execute() runs AsyncTasks one at a time.
                        // The thread pool lets the download run alongside other tasks.
                        downloadThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }

                    break;
                // File is still uploading.
                case 1:
                    LogWrapper.i("File is still being uploaded, be patient.");
                    showDialog(11);
                    break;
                default:
                    LogWrapper.e("Bad link response with file state (" + fileState + ") and url " + url);
                    break;
            }
        }
        catch (Exception e)
        {
            // showDialog and the logging paths can throw once the fragment is detached. This catch
            // keeps a late callback from crashing.
            LogWrapper.e("Activity was not attached.", e);
        }
    }

    @Override
    public void onHTTPError(int errorCode)
    {
        try
        {
            switch (errorCode)
            {
                case -1:
                    showDialog(3);
                    break;
                case 400:
                    LogWrapper.e("Bad input parameter!");
                    break;
                case 401:
                    // The session is restarted here, and the first page is fetched again through
                    // onAuthenticated().
                    LogWrapper.w("Bad token, attempting to re-authorize.");
                    PocketCloudSession.getInstance().startSession();
                    showDialog(4);
                    break;
                // Re-authorization is retried only while AuthTracker allows it. After that the
                // user sees the dialog instead.
                case 403:
                    if (AuthTracker.canTryAgain())
                    {
                        AuthTracker.reauth();
                    }
                    else
                    {
                        LogWrapper.w("Giving up on authentication, show the user is not registered?");
                        showDialog(4);
                    }
                    break;
                case 404:
                    LogWrapper.e("File or folder not found.");
                    showDialog(5);
                    break;
                case 405:
                    LogWrapper.e("The request method is not support.");
                    break;
                case 500:
                    LogWrapper.e("No google server response.");
                    showDialog(6);
                    break;
                case 503:
                    LogWrapper.e("File size limit exceeded.");
                    showDialog(7);
                    break;
                case 507:
                    showDialog(8);
                    break;
                case 570:
                    LogWrapper.e("Unknown companion.");
                    showDialog(9);
                    break;
                default:
                    LogWrapper.e("Unhandled HTTP error code: " + errorCode);
                    showDialog(10);
                    break;
            }
        }
        catch (Exception e)
        {

            LogWrapper.e("Activity as not attached in http error", e);
        }

    }

    @Override
    public void onTransactionComplete()
    {
    }

    @Override
    public File getDownloadedFile()
    {
        return downloadedFile;
    }

    @Override
    public SharedFile getSelectedFile()
    {
        return selectedFile;
    }

    @Override
    public void onCancel()
    {
        LogWrapper.i("The download was canceled.");

        // Cancel the downloading process.
        cancelDownload = true;
        // The flag stops the copy loop at the next chunk. cancel(true) also interrupts the thread
        // and routes completion to onCancelled instead of onPostExecute.
        if (downloadThread != null)
        {
            downloadThread.cancel(true);
        }

        Toast.makeText(getSafeActivity(), R.string.download_canceled, Toast.LENGTH_LONG).show();
        dismissDialog();
    }

    /**
     * Called when the listview is being scrolled. looks at the current
     * position, looks at the total number of items returned and looks at how
     * many files we can render at one time.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // only enable more requests when the request was exactly the max
        // number of items because you can never know whether or not there
        // are more files to display until you get here.
        requestMoreFiles = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount % MAX_ITEM_REQUEST == 0;
    }

    /**
     * If we hit the bottom of the listview, then request more files.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState)
    {
        switch (scrollState)
        {
            case SCROLL_STATE_FLING:
            case SCROLL_STATE_TOUCH_SCROLL:
                // Do nothing
                break;
            case SCROLL_STATE_IDLE:
                LogWrapper.i("The scroll state is idle.");
                if (requestMoreFiles && !requestPending)
                {
                    LogWrapper.i("Requesting more files.");

                    // We have requested additional files, we need to set this
                    // value back to false so we can continue scrolling without
                    // requesting the server unnecessarily.
                    requestMoreFiles = false;
                    abCallback.setProgressIndicatorEnabled(true);
                    // The offset advances before the request. From 0 it moves to 20, which asks
                    // for items 20 to 39. clearAll() puts it back to 0.
                    ITEM_OFFSET += MAX_ITEM_REQUEST;
                    Thread task = getSharedFilesTask(ITEM_OFFSET, MAX_ITEM_REQUEST);
                    task.start();
                }
                break;
            default:
                LogWrapper.w("Unhandled scroll state : " + scrollState);
                break;
        }
    }

    private SharedFileAdapter getAdapter()
    {
        // Created once and kept when the view is rebuilt, so the loaded rows stay.
        if (adapter == null)
        {
            adapter = new SharedFileAdapter(getSafeActivity(), R.layout.row_shared);
        }

        return adapter;
    }

    /**
     * Clear the adapter, reset the pagination counter.
     */
    public void clear()
    {
        mHandle.post(new Runnable() {
            @Override
            public void run()
            {
                clearAll();
                getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Clear the adapter, reset the pagination counter.
     * 
     */
    private void clearAll()
    {
        // This must run on the handler's thread whenever the adapter is bound to the list, since
        // adapter.clear() changes its contents.
        ITEM_OFFSET = 0;
        adapter.clear();
    }

    /**
     * Downloads the given file from the cloud to this local storage
     * asynchronously.
     * 
     */
    private class DownloadFileTask extends AsyncTask<Void, Integer, Void>
    {
        private String url;
        private File file;
        private boolean downloadFailed = false;

        public DownloadFileTask(String url, SharedFile sharedFile)
        {
            this.url = url;
            // Reset so that a cancel left over from an earlier download does not stop this one at
            // its first chunk.
            cancelDownload = false;

            // Generate a path for the new file.
            String downloadPath = IOUtils.getDownloadHome().getAbsolutePath();
            String sep = IOUtils.detectFileSeperatorType(downloadPath);
            downloadPath += sep;

            // The result is download home + separator + file name, for example
            // "<home>/report.pdf". An existing file with that name is overwritten, because the
            // stream opens with append set to false.
            file = new File(downloadPath + sharedFile.getFileName());
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            BufferedInputStream in = null;
            FileOutputStream fout = null;
            try
            {
                LogWrapper.i("Attempting to save file to: " + file.getAbsolutePath());

                // The file name comes from the shared file, so a name holding ".." could resolve
                // outside the download folder. Such a file is never opened for writing.
                if (!isInsideDownloadHome())
                {
                    LogWrapper.e("Refusing to save file outside the download folder: " + file.getAbsolutePath());
                    downloadFailed = true;
                    return null;
                }

                in = new BufferedInputStream(new URL(url).openStream());
                fout = new FileOutputStream(file, false);

                final byte data[] = new byte[1024];
                int count;
                // The flag is checked once per chunk of up to 1024 bytes. After a cancel, the
                // bytes already written stay in the file.
                while ((count = in.read(data, 0, 1024)) != -1 && !cancelDownload)
                {
                    fout.write(data, 0, count);
                }

                in.close();
                fout.close();
            }
            catch (MalformedURLException e)
            {
                LogWrapper.e("Malformed url: " + url, e);
                downloadFailed = true;
            }
            catch (IOException e)
            {
                LogWrapper.e("Failed to open connection to " + url, e);
                downloadFailed = true;
            }
            finally
            {
                closeQuietly(in);
                closeQuietly(fout);
            }

            return null;
        }

        private void closeQuietly(Closeable c)
        {
            if (c == null)
            {
                return;
            }
            try
            {
                c.close();
            }
            catch (IOException e)
            {
                LogWrapper.e("Failed to close stream.", e);
            }
        }

        private boolean isInsideDownloadHome() throws IOException
        {
            // Both sides are canonical paths, so "..", "." and symlinks in the file name are
            // resolved before comparing. The separator is appended so that a sibling folder
            // sharing the prefix does not pass: with base "/sdcard/Download", the check uses
            // "/sdcard/Download/", and "/sdcard/Downloads/x" is rejected. An IOException thrown
            // here is caught by the IOException handler in doInBackground.
            String base = IOUtils.getDownloadHome().getCanonicalPath();
            if (!base.endsWith(File.separator))
            {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            // Restore the flag so we can download files again.
            cancelDownload = false;
            LogWrapper.e("Download task canceled.");
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // onPostExecute only runs when cancel() was not called on the task. This branch covers
            // the flag having been set without that call, and it clears the flag for the next
            // download.
            if (cancelDownload)
            {
                cancelDownload = false;

                LogWrapper.i("The user canceled the download.");
            }
            else if (downloadFailed)
            {
                LogWrapper.e("The file download failed.");
                dismissDialog();
            }
            else
            {
                downloadedFile = file;
                LogWrapper.i("The file download is completed.");

                dismissDialog();
                Toast.makeText(getSafeActivity(), R.string.download_complete, Toast.LENGTH_LONG).show();

                // Show dialog to view the file downloaded after its
                // complete.
                showDialog(-2);
            }
        }
    }
}
