package com.welletro.filebrowserfull.fileoperations.queues;

/**
 * This class is the concrete implementation of {@link FileQueue} adapted for downloads.
 *
 */
public class DownloadsQueue extends FileQueue {

    /**
     * Package-private, so only classes in this package, such as QueueManager, create instances.
     */
    DownloadsQueue() {
        //package private constructor
    }

}
