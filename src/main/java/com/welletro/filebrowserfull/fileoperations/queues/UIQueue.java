package com.welletro.filebrowserfull.fileoperations.queues;

import com.welletro.filebrowserfull.fileoperations.ActiveFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is the concrete implementation of {@link FileQueue} written for serving as a queue
 * for all UI elements to consume data.
 *
 */
public class UIQueue extends FileQueue {

    /**
     * What this queue does here is make a intermediary join of the {@link UploadsQueue} and {@link DownloadsQueue}
     * in date order so the fragment might do less processing
     */
    private List<ActiveFile> uploadsAndDownloadsMerged = new ArrayList<>();

    /**
     * This method is used to fill all elements of all queues of the provided sources after clearing
     * this UI queue
     * @param selected the active file object that is not via any queue place in memory
     * @param priority the priority queue
     * @param downloads the downloads queue
     * @param uploads the uploads queue
     * @param finished the finished downloads or uploads queue
     * @param offlines the offline queue
     * @return this UI queue
     */
    public FileQueue update(ActiveFile selected, FileQueue priority, FileQueue downloads, FileQueue uploads, FileQueue finished, FileQueue offlines) {
        // Rebuilt from scratch on each call. Entries are the same object references held by the
        // source queues, and the final order comes from ActiveFile's natural ordering.
        clearAll();
        if (selected != null)
            getQueue().add(selected);
        // Paused files are not included, so consumers of this queue never see them.
        getQueue().addAll(priority.getQueue());
        getQueue().addAll(downloads.getQueue());
        getQueue().addAll(uploads.getQueue());
        getQueue().addAll(finished.getQueue());
        getQueue().addAll(offlines.getQueue());
        Collections.sort(getQueue());
        return this;
    }

    /**
     * This method is used to fill all elements of the provided downloads and uploads queue in dated order
     * @param download the {@link DownloadsQueue} object
     * @param update the {@link UploadsQueue} object
     * @return a list containing both objects sorted by date
     */
    public List<ActiveFile> orderByDate(FileQueue download, FileQueue update) {
        // The same list object is cleared and returned on every call, so an earlier result changes
        // when this runs again.
        uploadsAndDownloadsMerged.clear();
        uploadsAndDownloadsMerged.addAll(download.getQueue());
        uploadsAndDownloadsMerged.addAll(update.getQueue());
        Collections.sort(uploadsAndDownloadsMerged);
        return uploadsAndDownloadsMerged;
    }
}
