package com.welletro.filebrowserfull.fileoperations.queues;

/**
 * This class is the concrete implementation of {@link FileQueue} for serving as a queue for files
 * that are being transferred when the active file (that is in the {@link QueueManager#selectedFile}
 * object is forcibly kept out of the queue manager such that it is taken out of activity
 *
 */
public class OfflineQueue extends FileQueue {

    /**
     * Package-private. QueueManager appends here when transfers go offline and drains it in
     * resumeFilesByMac and resumeAllFiles.
     */
    OfflineQueue() {
        //package private constructor
    }
}
