/*
 * Shows the option list for the first clicked file and trims the options each time prepareDialog
 * runs, using checks on that file, the partner type and feature flags. For builds that are not
 * partner builds, a click is first checked against a fixed share cap or the registered upload
 * limit. It is then routed: most options call back into the browser interface, open-remotely
 * resolves a connection on a background thread, and play moves queued file operations to the
 * offline queue before reusing or initialising virtual channels. Every path reads element 0 of
 * getCurrentClickedFiles, so that list must hold at least one file.
 */
package com.welletro.filebrowserfull.dialogs;

import android.content.Intent;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.Partner;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.accounts.RegistrationForm;
import com.welletro.filebrowserfull.asynctask.InitVirtualVideoChannel;
import com.welletro.filebrowserfull.asynctask.InitVirtualWyseChannel;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.fileoperations.FileSystem;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.pendingops.ShowVideoBoost;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelHandler;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelWrapper;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

public class FileOptionsMenuDialog extends ListDialog {

    /**
     * Full option order: populateItemList copies these ids into itemList, and prepareDialog then
     * removes the ones that do not apply.
     */
    private static final Integer[] items =
    { R.string.edit, R.string.transfer, R.string.share, R.string.play, R.string.open_remotely };

    /**
     * The parent constructor has already filled itemList from items, and prepareDialog then trims
     * it for the clicked file.
     */
    public FileOptionsMenuDialog(BrowserInterface browserinterface) {
        super(browserinterface, items, R.string.file_options);
        prepareDialog();
    }

    /**
     * Returns true only when video streaming is enabled, Conf.PARTNER is Partner.NONE, the first
     * clicked file's getFA() returns 1 and isHttpStreamingCapable() returns 1. Every other
     * combination yields false.
     */
    private boolean canStreamVideo() {
        if (AppUtils.isVideoStreamingEnabled()) {
            if (Conf.PARTNER == Partner.NONE) {
                if (mBrowserIface.getCurrentClickedFiles().get(0).getFA() == 1
                        && mBrowserIface.isHttpStreamingCapable() == 1) {
                    return true;
                } else {
                    return false;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Refills itemList from the full set before removing anything, so repeated calls start from
     * the same five ids and do not remove from an already trimmed list.
     */
    @Override
    protected void prepareDialog() {
        itemList.clear();
        populateItemList();

        // With a null interface, a null list or a null first file, nothing is removed and all five
        // options stay. get(0) still needs a non-empty list.
        if (mBrowserIface != null && mBrowserIface.getCurrentClickedFiles() != null
                && mBrowserIface.getCurrentClickedFiles().get(0) != null) {
            if (mBrowserIface.getCurrentClickedFiles().get(0).getType() == 1) {
                remove(R.string.edit);
            }
            if (!canStreamVideo()) {
                remove(R.string.play);
            }
            if (mBrowserIface.getCurrentClickedFiles().get(0).getFT() == 3) {
                remove(R.string.transfer);
                remove(R.string.share);
            }

            // Only a URI that is exactly the string "local" drops open-remotely. A null URI keeps
            // it.
            if ("local".equals(mBrowserIface.getCurrentClickedFiles().get(0)
                    .getUri())) {
                remove(R.string.open_remotely);
            }

            // Partner trimming runs after the per-file checks. Every partner type except the one
            // listed case loses play and open-remotely here, even if canStreamVideo allowed play.
            // The listed case keeps both but drops share for remote files.
            switch (AppUtils.getPartnerType()) {
            case SOFTBANK:
                if (isRemoteFile()) {
                    remove(R.string.share);
                }
                break;
            default:
                remove(R.string.play);
                remove(R.string.open_remotely);
                break;
            }
        } else {
            LogWrapper.e("The callback was null or clicked files was null, should never happen!");
        }
    }

    /**
     * Remote means a non-null URI other than "local". A null URI therefore counts as not remote
     * here.
     */
    private boolean isRemoteFile() {
        return mBrowserIface != null
                && mBrowserIface.getCurrentClickedFiles() != null
                && mBrowserIface.getCurrentClickedFiles().get(0) != null
                && mBrowserIface.getCurrentClickedFiles().get(0).getUri() != null
                && !mBrowserIface.getCurrentClickedFiles().get(0).getUri().equals(
                        "local");
    }

    /**
     * Applies the size gate first, then dispatches on the clicked string resource id.
     */
    @Override
    protected void onResourceClicked(int resource) {
        JSONFile f = mBrowserIface.getCurrentClickedFiles().get(0);
        long size = f.getFS();

        // The size limits apply only outside partner builds. Share has its own fixed cap of
        // 26214400 regardless of the registered limit. Every other option except edit is blocked
        // when the registered uploadSize is below size, and -1 means no limit. Example: limit
        // 1000, size 5000 and transfer give limit < size, so the too-big dialog appears and
        // nothing else runs.
        if (!AppUtils.isPartner()) {
            long limit = RegistrationForm.retrieve().uploadSize;
            LogWrapper.i(limit + " less ? " + size + " : " + (limit < size));
            if (resource == R.string.share) {
                if (size > 26214400L) {
                    mBrowserIface.showTooBigFileShareDialog();
                    return;
                }
            } else if ((limit < size) && (limit != -1) && (resource != R.string.edit)) {
                mBrowserIface.showTooBigFileDialog();
                return;
            }
        }

        switch (resource) {
        case R.string.edit:
            mBrowserIface.showEditDialog();
            break;
        case R.string.transfer:
            mBrowserIface.showTransferDialog();
            break;
        case R.string.share:
            mBrowserIface.showShareDialog();
            break;
        // Acts only on files whose getFT() returns 2. Without a URI the user is sent to the
        // connection list. Otherwise the file path and URI are stored on the interface before the
        // printers at that URI are requested.
        case R.string.print:
            if (mBrowserIface.getCurrentClickedFiles() != null
                    && mBrowserIface.getCurrentClickedFiles().size() > 0) {
                JSONFile thisFile = mBrowserIface.getCurrentClickedFiles().get(0);

                if (thisFile.getFT() == 2) {
                    if (thisFile.getUri() == null) {
                        mBrowserIface.showConnections();
                    } else {
                        mBrowserIface.setFileToPrintAndFileUriLocation(thisFile.getFullPath(),
                                thisFile.getUri());
                        XmppMessages.sendShowAllPrinters(thisFile.getUri());
                    }
                }
            }
            break;
        // Needs a device MAC on the file. An empty or null MAC falls back to the connection list.
        case R.string.open_remotely:
            if (mBrowserIface.getCurrentClickedFiles().get(0) != null) {
                final String mac = mBrowserIface.getCurrentClickedFiles().get(0)
                        .getMAC();

                if (StringUtils.isEmptyOrNull(mac)) {
                    LogWrapper
                            .e("The mac address could not be found, showing connection list.");
                    mBrowserIface.showConnections();
                } else {
                    // The connection lookup runs off the calling thread. Everything after it,
                    // including showConnections and startActivity, is also called from this new
                    // thread.
                    new Thread("OpenRemotelyThread") {
                        public void run() {
                            Connection con = ConnectionManager.getPreferredConnection(
                                    getContext(), mac);

                            if (con == null) {
                                LogWrapper
                                        .e("A connection to the device with mac address '" + mac
                                                + "' could not be found.");
                                mBrowserIface.showConnections();
                            } else if (!con.getStatus().equals("online")) {
                                LogWrapper.e(con.getName() + " is no longer online.");

                                mBrowserIface.showConnections();
                            } else {
                                // The activity is chosen by connection type and the automatic
                                // flag. The extras carry the connection id as a string, the
                                // automatic flag, the type and the file's full path.
                                Intent intent = new Intent(
                                        ConnectionManager.getConnectActivityName(con.getType(),
                                                con.isAutomatic()));

                                intent.putExtra("com.welletro.filebrowserfull.cloud.id",
                                        String.valueOf(con.getId()));
                                intent.putExtra("com.welletro.filebrowserfull.cloud.automatic",
                                        con.isAutomatic());
                                intent.putExtra("com.welletro.filebrowserfull.cloud.type", con.getType());
                                intent.putExtra(
                                        "com.welletro.filebrowserfull.cloud.file",
                                        mBrowserIface.getCurrentClickedFiles().get(0)
                                                .getFullPath());

                                getContext().startActivity(intent);
                            }
                        };
                    }.start();
                }
            }
            break;
        case R.string.play:
            String videoPath = mBrowserIface.getCurrentClickedFiles().get(0)
                    .getFullPath();

            // The boost dialog is shown before any check and is hidden here only on the no-URI
            // path. The other paths leave it showing.
            mBrowserIface.showVideoBoostDialog();
            if (mBrowserIface.getCurrentClickedFiles().get(0).getUri() == null) {
                mBrowserIface.hideVideoBoostDialog();
                mBrowserIface.showConnections();
            } else if (VirtualChannelWrapper.getInstance().getLastInitilizedVirtualURI() != null
                    && mBrowserIface.getCurrentClickedFiles().get(0).getUri() != null
                    && VirtualChannelWrapper.getInstance().getLastInitilizedVirtualURI()
                            .equals(
                                    mBrowserIface.getCurrentClickedFiles().get(0)
                                            .getUri())) {
                // Reached when the last initialised virtual URI equals the file's URI. Queued file
                // operations are moved to the offline queue before the video request.
                LogWrapper.i("Pausing all file operations.");

                QueueManager.getInstance().transferAllFilesToOfflineQueue();

                // If the video channel was also last initialised for this URI, the boost request
                // goes over that channel. Otherwise a video channel is created for the URI and
                // file path.
                if (VirtualChannelWrapper.getInstance().getLastInitilizedVideoVirtualURI() != null
                        && mBrowserIface.getCurrentClickedFiles().get(0).getUri() != null
                        && VirtualChannelWrapper.getInstance().getLastInitilizedVideoVirtualURI()
                                .equals(
                                        mBrowserIface.getCurrentClickedFiles().get(0)
                                                .getUri())) {
                    LogWrapper.i("Sending virtual channel video boost request over aether.");

                    VirtualChannelHandler.vcRequestVideoBoost(videoPath,
                            VirtualChannelHandler.OVER_AETHER);
                } else {
                    LogWrapper.i("Creating initial virtual channel for video streaming.");

                    new InitVirtualVideoChannel(
                            mBrowserIface.getCurrentClickedFiles().get(0).getUri(),
                            mBrowserIface, mBrowserIface.getCurrentClickedFiles().get(
                                    0).getFullPath()).start();
                }
                LogWrapper.i("Sending command: " + videoPath);
            } else {
                // No virtual channel matches this URI, so queued operations go offline and the
                // video request is stored as the file system's pending operation. Storing it
                // before the channel thread starts means it is already in place when that thread
                // runs.
                QueueManager.getInstance().transferAllFilesToOfflineQueue();
                LogWrapper.i("Initiating wyse virtual channel.");

                ShowVideoBoost op = new ShowVideoBoost(
                        mBrowserIface.getCurrentClickedFiles().get(0).getFullPath(),
                        mBrowserIface.getCurrentClickedFiles().get(0).getUri(),
                        mBrowserIface);
                FileSystem.getInstance().setPendingOpeartion(op);

                new InitVirtualWyseChannel(mBrowserIface.getCurrentClickedFiles().get(
                        0).getUri(), mBrowserIface, null).start();
            }
            break;
        // Ids with no case are only logged, and the dialog is still dismissed by the list
        // listener.
        default:
            LogWrapper.e("Unhandled id (" + resource + ") for FileOptionsMenuDialog.");
            break;
        }
    }
}
