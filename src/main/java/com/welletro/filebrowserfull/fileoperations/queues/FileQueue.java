package com.welletro.filebrowserfull.fileoperations.queues;

import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.helper.LogWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * This abstract base class provides all the base functionalities that a queue can have.
 * It has base methods that operate on the {@link List} and are synchronized on a lock object.
 *
 */
public abstract class FileQueue {

    /**
     * Index 0 is the head: getNextFile and peakNextFile read it, addResumed inserts there, and
     * addNew appends at the tail.
     */
    private List<ActiveFile> queue = new ArrayList<>();

    /**
     * Guards changes made through this class's methods. getQueue hands out the live list itself,
     * so changes made through that reference are not held under this lock.
     */
    private Object queueLock = new Object();

    /**
     * Used by sub classes to get access to the queue
     * @return the {@link FileQueue#queue}
     */
    public List<ActiveFile> getQueue() {
        synchronized (queueLock) { return queue; }
    }

    /**
     * Used by subclasses to clear the queue
     */
    public void clearAll() {
        synchronized (queueLock) {
            queue.clear();
        }
    }

    /**
     * Used to add an {@link ActiveFile} object at the end of the queue.
     * @param file the {@link ActiveFile} object to be added
     * @return the index in the queue where it was added
     */
    public int addNew(ActiveFile file) {
        synchronized (queueLock) {
            // Appending at size() puts the file at the tail. For example, with 3 items already
            // queued, the file lands at index 3 and 3 is returned.
            queue.add(queue.size(), file);
            return queue.size() - 1;
        }
    }

    /**
     * Caller must hold queueLock. Returns -1 when nothing matches, which includes an empty queue.
     */
    private int findIndexById(UUID id) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getId() == id || (id != null && id.equals(queue.get(i).getId()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Used by subclass to remove a particular file from the queue
     * @param id the id(always unique) of the particular {@link ActiveFile} object to be removed
     * @return the index that was removed on the queue (if present), -1 if not present
     */
    public int delete(UUID id) {
        int index = -1;
        synchronized (queueLock) {
            index = findIndexById(id);
            if (index != -1) {
                // remove(int) shifts every later entry down one place, so indexes returned earlier
                // by addNew or delete can point at different items afterwards.
                queue.remove(index);
            }
            return index;
        }
    }

    /**
     * Used to add a resumed file from a queue with priority
     * @param file the {@link ActiveFile} to be resumed
     * @return the index in the list where it was added (the object will always be added at the top
     * due to its priority) so return 0
     */
    public int addResumed(ActiveFile file) {
        synchronized (queueLock) {
            // Inserting at 0 makes the resumed file the next one getNextFile and peakNextFile see,
            // ahead of anything added with addNew.
            queue.add(0, file);
            return 0;
        }
    }

    /**
     * Used to take out the object at the top of the queue
     * @return the top object of the {@link FileQueue#queue} if present, otherwise null
     */
    public ActiveFile getNextFile() {
        ActiveFile temp;
        synchronized (queueLock) {
            // An empty queue gives null rather than an exception, so callers must check for null.
            if (queue.size() > 0) {
                temp = queue.get(0);
                queue.remove(0);
            } else {
                temp = null;
            }
            return temp;
        }
    }

    /**
     * Used to peak at the object of the queue
     * @return the file for transfer at position 0 of {@link FileQueue#queue}
     */
    public ActiveFile peakNextFile() {
        ActiveFile temp;
        synchronized (queueLock) {
            if (queue.size() > 0) {
                temp = queue.get(0);
            } else {
                temp = null;
            }
            return temp;
        }
    }

    /**
     * This method will delete all file items in the queue with the corresponding MAC address
     * @param mac the MAC address using which items are to be removed
     */
    public void deleteByMac(String mac) {
        synchronized (queueLock) {
            // Matches are collected first and removed afterwards. Removing inside the index loop
            // would shift the following entry into the current slot and skip it. An entry with a
            // null MAC throws NullPointerException on equals.
            List<ActiveFile> deleter = new ArrayList<>();
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).getMac().equals(mac)) {
                    LogWrapper.e("Index to be deleted: " + i + " and queue size: " + queue.size());
                    deleter.add(queue.get(i));
                }
            }
            for (int i = 0; i < deleter.size(); i++) {
                queue.remove(deleter.get(i));
            }
        }
    }

    /**
     * This is a debug method
     */
    public void printQueue() {
        synchronized (queueLock) {
            Iterator<ActiveFile> iterator = queue.iterator();
            while (iterator.hasNext()) {
                LogWrapper.e("" + String.valueOf(iterator.next()));
            }
        }
    }
}
