package com.welletro.filebrowserfull.fileoperations.queues;

/**
 * This clas is the concrete implementation of {@link FileQueue} for serving as a queue for objects
 * that are paused
 *
 */
public class PausedQueue extends FileQueue {
    /**
     * Package-private, so only classes in this package, such as QueueManager, create instances.
     */
    PausedQueue() {
        //package private visibility
    }
}
