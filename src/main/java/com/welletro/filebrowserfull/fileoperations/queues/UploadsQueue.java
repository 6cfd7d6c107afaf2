package com.welletro.filebrowserfull.fileoperations.queues;

/**
 * This class is the concrete implementation of {@link FileQueue} adapted for uploads.
 *
 */
public class UploadsQueue extends FileQueue {
    /**
     * Package-private, so only classes in this package, such as QueueManager, create instances.
     */
    UploadsQueue() {
        //package private constructor
    }

}
