package com.welletro.filebrowserfull.fileoperations.queues;

/**
 * This class is the concrete implementation of {@link FileQueue} for serving as a queue for priority
 * downloads/uploads. If an object at index 1 is deleted from this queue itself then all ahead objects
 * go one index backwards
 *
 */
public class PriorityQueue extends FileQueue {

    /**
     * Package-private and unrelated to java.util.PriorityQueue. QueueManager serves it before
     * downloads and uploads.
     */
    PriorityQueue() {
        //package private constructor
    }

}
