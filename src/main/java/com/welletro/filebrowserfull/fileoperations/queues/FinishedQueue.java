package com.welletro.filebrowserfull.fileoperations.queues;

/**
 * This class is the concrete implementation of {@link FileQueue} for serving as a queue for finished
 * downloads/uploads.
 *
 */
public class FinishedQueue extends FileQueue {
    /**
     * Package-private, so only classes in this package, such as QueueManager, create instances.
     */
    FinishedQueue() {
        //package private constructor
    }
}
