package com.welletro.filebrowserfull.fileoperations.queues;

import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.helper.LogWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * This class maintains the core running of the downloads, uploads, finish, priority, UI, paused and
 * offline queues.
 *
 */
public class QueueManager {

    /**
     * Used to store the singleton instance
     */
    private static QueueManager INSTANCE = null;

    /**
     * Used to store the previous removed active file that is present in memory for transfer
     */
    private ActiveFile selectedFile;

    /**
     * Lock object used for synchronization of the queue manipulation methods
     */
    private Object managerLock = new Object();

    /**
     * Used to store the list of queue implementations
     */
    private List<FileQueue> allQueues = new ArrayList<>();


    /**
     * The instance of the {@link DownloadsQueue} class, for downloads only
     */
    private DownloadsQueue downloadsQueue = new DownloadsQueue();

    /**
     * The instance of the {@link UploadsQueue} class, for uploads only
     */
    private UploadsQueue uploadsQueue = new UploadsQueue();

    /**
     * The instance of the {@link FinishedQueue} class, for uploads and downloads that finished
     */
    private FinishedQueue finishedQueue = new FinishedQueue();

    /**
     * The instance of the {@link UIQueue} class, for UI updates
     */
    private UIQueue uiQueue = new UIQueue();

    /**
     * The instance of the {@link PriorityQueue} class, for priority uploads and downloads
     */
    private PriorityQueue priorityQueue = new PriorityQueue();

    /**
     * The instance of the {@link PausedQueue} class, for paused uploads and downloads
     */
    private PausedQueue pausedQueue = new PausedQueue();

    /**
     * The instance of the {@link OfflineQueue} class, for storing uploads ans downloads when the
     * device is offline
     */
    private OfflineQueue offlineQueue = new OfflineQueue();

    /**
     * Queues are visited in this order by clearAll, the delete methods and the offline transfers.
     */
    private QueueManager() {
        allQueues.add(downloadsQueue);
        allQueues.add(uploadsQueue);
        allQueues.add(finishedQueue);
        allQueues.add(uiQueue);
        allQueues.add(offlineQueue);
        allQueues.add(pausedQueue);
        allQueues.add(priorityQueue);
        allQueues.add(offlineQueue);
    }

    /**
     * This method provides access to the instance of this class. If the instance has not been created
     * then a new instance is created
     * @return the singleton instance of this class
     */
    public static QueueManager getInstance() {
        // Created on the first call; every later call returns that same object.
        if (INSTANCE == null) {
            INSTANCE = new QueueManager();
        }
        return INSTANCE;
    }

    /**
     * Used to clear all queues and removes the selected file
     */
    public void clearAll() {
        selectedFile = null;
        for (FileQueue fileQueue: allQueues) {
            fileQueue.clearAll();
        }
    }

    /**
     * This method will clear only the queues and not the selected file stored in {@link QueueManager#selectedFile}
     */
    public void clearAllQueues() {
        for (FileQueue fileQueue: allQueues) {
            fileQueue.clearAll();
        }
    }

    /**
     * Used to remove the file that matches the provided path (uri) from all queues including the queue
     * {@link QueueManager#selectedFile}
     * @param uri the path of the file using which file will be removed
     */
    public void clearActiveFileByUriFromAllQueues(String uri) {
        // The selected file sits outside every queue, so it is matched separately from the loop
        // below.
        if(selectedFile != null && selectedFile.getUri().equals(uri)) {
            selectedFile = null;
        }
        for(FileQueue fileQueue : allQueues) {
            // getQueue returns the live list. Matches are gathered first and deleted by id
            // afterwards, so the iterator never sees the list change mid-walk. A null uri matches
            // nothing.
            List<ActiveFile> queue = fileQueue.getQueue();
            Iterator iterator = queue.iterator();
            List<ActiveFile> deleter = new ArrayList<>();
            while (iterator.hasNext()) {
                ActiveFile temp = (ActiveFile) iterator.next();
                if (temp != null && temp.getUri().equals(uri)) {
                    deleter.add(temp);
                }
            }
            iterator = deleter.iterator();
            while(iterator.hasNext()) {
                ActiveFile temp = (ActiveFile) iterator.next();
                fileQueue.delete(temp.getId());
            }
        }
    }

    /**
     * Used to delete the provided active file from any queue or even the queue from {@link QueueManager#selectedFile}
     * @param file the active file object to be removed
     */
    public void deleteFromAllQueueByFile(ActiveFile file) {
        synchronized (managerLock) {
            // Every queue is searched, not only the one matching the file's operation. delete
            // simply returns -1 where the id is absent.
            if (selectedFile != null && selectedFile.getId().equals(file.getId())) {
                selectedFile = null;
            }
            for (FileQueue fileQueue: allQueues) {
                fileQueue.delete(file.getId());
            }
        }

    }

    /**
     * Used to delete the active file based on the provided ID from any queue or even the queue from
     * {@link QueueManager#selectedFile}
     * @param id the id based on which any particular file will be removed
     */
    public void deleteFromAllQueueById(UUID id) {
        synchronized (managerLock) {
            if (selectedFile != null && (selectedFile.getId() == id || (id != null && id.equals(selectedFile.getId())))) {
                selectedFile = null;
            }
            for (FileQueue fileQueue: allQueues) {
                fileQueue.delete(id);
            }
        }
    }

    /**
     * This internal method is used to get the next file for transferring based on priority. If a priority
     * queue is available the next item for it will be picked, otherwise both downloads and uploads queue
     * items are merged sorted in date and then the first one is picked. The package is removed from any
     * of the queues but is not addded to the {@link QueueManager#selectedFile} queue
     * @return the file to be taken for transfer after discarding from the queues
     */
    private ActiveFile getNextFile() {
        // Priority files always come first. Otherwise downloads and uploads are merged and ordered
        // by ActiveFile's natural ordering, and the first one is taken.
        synchronized (managerLock) {
            ActiveFile finalFile = null;
            if(priorityQueue.getQueue().size() > 0) {
                finalFile = priorityQueue.getQueue().get(0);
                // Removed straight from the live list; managerLock, not the queue's own lock, is
                // held here.
                priorityQueue.getQueue().remove(0);
            } else {
                List<ActiveFile> tempList = new ArrayList<>();
                tempList.addAll(downloadsQueue.getQueue());
                tempList.addAll(uploadsQueue.getQueue());
                // Only a copy is sorted, so both source queues keep their insertion order. Just
                // the chosen file is then deleted from its own queue.
                Collections.sort(tempList);
                if(tempList.size() > 0) {
                    finalFile = tempList.get(0);
                    // Any operation other than UPLOAD is taken from downloadsQueue, which matches
                    // how addFile routes non-DOWNLOAD files to uploads.
                    if (finalFile.getOperation() == ActiveFile.Operation.UPLOAD) {
                        uploadsQueue.delete(finalFile.getId());
                    } else {
                        downloadsQueue.delete(finalFile.getId());
                    }
                }
            }
            // Null when the priority, downloads and uploads queues are all empty.
            return finalFile;
        }
    }

    /**
     * Used to gain access to the current selected file without removing it from queues or the variable
     * @return file selected currently in memory
     */
    public ActiveFile peakSelectedFile() {
        return selectedFile;
    }

    /**
     * In this implementation, when this method is called, it is expected by the calling class to
     * transfer this ActiveFile primarily. if the {@link QueueManager#selectedFile} is not null
     * then that particular file is returned otherwise, the next file for a transferred is removed
     * from the queues using {@link QueueManager#getNextFile()} and returned
     * @return the {@link ActiveFile} object for transfer
     */
    public ActiveFile getSelectedFile() {
        // A selected file keeps being returned until cancelFile, handlePause, handleFinish,
        // removeSelectedFile, a delete or an offline transfer clears it.
        if (selectedFile == null) {
            selectedFile = getNextFile();
        }
        return selectedFile;
    }

    /**
     * Used to remove the file currently stored in {@link QueueManager#selectedFile} and select the next one
     */
    public void cancelFile() {
        synchronized (managerLock) {
            if(this.selectedFile != null) {
                this.selectedFile = null;
            }
            // Refills selectedFile with the next queued file. getNextFile takes managerLock again,
            // and Java monitors are reentrant, so this does not block.
            getSelectedFile();
        }
    }

    /**
     * Used for forceful setting of {@link QueueManager#selectedFile}
     * @param selectedFile the file to be set as selected
     */
    public void setSelectedFile(ActiveFile selectedFile) {
        this.selectedFile = selectedFile;
    }

    /**
     * Used to remove the queue item in {@link QueueManager#selectedFile}
     */
    public void removeSelectedFile() {
        selectedFile = null;
    }

    /**
     * Used to update and get the UI queue
     * @return the reference to this.uiQueue implementation of @{@link FileQueue}
     */
    public FileQueue getUIQueue() {
        FileQueue fq;
        // Every call clears and refills the same UIQueue object, so a list obtained from an
        // earlier call changes as well.
        fq = uiQueue.update(selectedFile, priorityQueue, downloadsQueue, uploadsQueue, finishedQueue, offlineQueue);
        return fq;
    }

    /**
     * Used to update the UI queue
     */
    public void updateUIQueue() {
        uiQueue.update(selectedFile, priorityQueue, downloadsQueue, uploadsQueue, finishedQueue, offlineQueue);
    }

    /**
     * This method checks the downloads, uploads and priority queues for remaining items
     * @return true if none are remaining, false otherwise
     */
    public boolean hasMoreToDownload() {
        // True only when all three queues are empty. The selected, paused, offline and finished
        // files are not counted.
        return downloadsQueue.getQueue().size() + uploadsQueue.getQueue().size() + priorityQueue.getQueue().size() == 0;
    }

    /**
     * This method is used when the transfers have to be paused and hence the current selected file
     * is added to the paused queue
     * @return the next selected file for transfer after adding the previous one to the paused queue
     */
    public ActiveFile handlePause() {
        if (this.selectedFile != null) {
            pausedQueue.addNew(selectedFile);
        }
        // Clearing the slot first makes getSelectedFile fetch a new file instead of returning the
        // paused one.
        this.selectedFile = null;
        return getSelectedFile();
    }

    /**
     * This method is used to transfer the selected file to the finished queue when it finishes
     * transfer successfully.
     * @return the next selected file for transfer after adding the previous one to the finished queue
     */
    public ActiveFile handleFinish() {
        if (this.selectedFile != null) {
            finishedQueue.addNew(selectedFile);
        }
        // Clearing the slot first makes getSelectedFile fetch a new file instead of returning the
        // finished one.
        selectedFile = null;
        return getSelectedFile();
    }

    /**
     * This method tells you whether there is no file present in {@link QueueManager#selectedFile}
     * @return true if absent; false otherwise
     */
    public boolean isQueueEmpty() {
        // Queued files can still be waiting while this returns true, for example after
        // removeSelectedFile.
        return selectedFile == null;
    }

    /**
     * Used to add a new files to the queue
     * @param newFile the file object to be added
     * @return true if added directly to the selected file queue, false otherwise
     */
    public boolean addFile(ActiveFile newFile) {
        boolean addedDirectly = false;
        // With nothing selected, the new file goes straight into the selected slot, even if its
        // priority is HIGH. Only later files go to the queues.
        if (selectedFile == null) {
            selectedFile = newFile;
            addedDirectly = true;
        } else {
            // HIGH priority goes to priorityQueue whatever the direction. Otherwise any operation
            // other than DOWNLOAD lands in uploadsQueue.
            if (newFile.getPriority() == ActiveFile.Priority.HIGH) {
                priorityQueue.addNew(newFile);
            } else {
                if (newFile.getOperation() == ActiveFile.Operation.DOWNLOAD) {
                    downloadsQueue.addNew(newFile);
                } else {
                    uploadsQueue.addNew(newFile);
                }
            }
        }
        return addedDirectly;
    }

    /**
     * Used to get the total queue length for active files (does not include completed files)
     * @return the active files queue length
     */
    public int getLengthOfActiveFiles() {
        int length = 0;
        // Counts from a freshly rebuilt UI queue, so selected, priority, download, upload, offline
        // and non-COMPLETED finished entries count. Paused files are not in it.
        List<ActiveFile> activeItems = QueueManager.getInstance().getUIQueue().getQueue();
        for (ActiveFile f: activeItems) {
            if (f.getStatus() != ActiveFile.Status.COMPLETED) {
                length++;
            }
        }
        return length;
    }

    /**
     * This method is used to remove the files based on MAC from all queues based on a mac. This will
     * loop through the queue and compare the device macs
     * @param mac the MAC address string, based on which removal of any device is done
     */
    public void deleteByMac(String mac) {
        synchronized (managerLock) {
            // A null mac does nothing at all.
            if (mac != null) {

                // Disk files of matching entries that are not COMPLETED are deleted first, while
                // the rebuilt UI queue still lists them.
                List<ActiveFile> activeItems = QueueManager.getInstance().getUIQueue().getQueue();
                for (ActiveFile f : activeItems) {
                    if (f.getStatus() != ActiveFile.Status.COMPLETED) {
                        if (f.getMac().equals(mac)) {
                            File file = new File(f.getFixedNameForIO());
                            file.delete();
                        }
                    }
                }

                if (selectedFile != null) {
                    if (selectedFile.getMac().equals(mac)) {
                        selectedFile = null;
                    }
                }
                // Queue entries are dropped only after their disk files, so the UI-queue walk
                // above still sees them.
                for (FileQueue fileQueue: allQueues) {
                    fileQueue.deleteByMac(mac);
                }
            }
        }
    }

    /**
     * This method is used to delete all physical files that are present in the queues. Here, all
     * files are picked from the UI queue and checked on status whether they are completed or not.
     * Those not completed will be deleted
     */
    public void deletePhysicalFilesInQueue() {
        // Deletes the disk file of every listed entry that is not COMPLETED, selected and offline
        // ones included. The queue entries themselves stay.
        List<ActiveFile> activeItems = QueueManager.getInstance().getUIQueue().getQueue();
        for (ActiveFile f : activeItems) {
            if (f.getStatus() != ActiveFile.Status.COMPLETED) {
                File file = new File(f.getFixedNameForIO());
                file.delete();
            }
        }
    }

    /**
     * Used to resume files from the offline queue with the specified MAC address
     * @param mac the mac address of the files which are to be resumed
     */
    public void resumeFilesByMac(String mac) {
        synchronized (managerLock) {
            List<ActiveFile> deleter = new ArrayList<>();
            // addFile may put the first match straight into selectedFile when nothing is selected.
            // The rest go to the priority, downloads or uploads queue.
            for (ActiveFile f: offlineQueue.getQueue()) {
                if (f.getMac().equals(mac)) {
                    LogWrapper.e("" + "resuming" + f);
                    addFile(f);
                    deleter.add(f);
                }
            }
            for(ActiveFile f : deleter) {
                // Removal runs after the loop, because removing inside the for-each would throw
                // ConcurrentModificationException.
                offlineQueue.getQueue().remove(f);
            }
        }
    }

    /**
     * This method forcefully resumes all files from the offline queue
     */
    public void resumeAllFiles() {
        synchronized (managerLock) {
            List<ActiveFile> deleter = new ArrayList<>();
            for (ActiveFile f : offlineQueue.getQueue()) {
                LogWrapper.e("" + "resuming" + f);
                addFile(f);
                deleter.add(f);
            }
            for (ActiveFile f: deleter) {
                offlineQueue.getQueue().remove(f);
            }
        }
    }

    /**
     * This method forcefully transfers all get all queues and even the selected file queue to be transferred
     * to the offline queue so that they are no longer in available for transferred until net connection comes
     * back up
     */
    public void transferAllFilesToOfflineQueue() {
        synchronized (managerLock) {
            if (selectedFile != null) {
                // The selected file is appended before any queued file, so it ends up ahead of
                // them in offlineQueue.
                selectedFile.clearSelf();
                selectedFile.setStatus(ActiveFile.Status.OFFLINE);
                offlineQueue.addNew(selectedFile);
                selectedFile = null;
            }
            for (FileQueue fileQueue : allQueues) {
                // Finished, offline and UI queues are skipped. Finished files stay finished,
                // adding to offlineQueue while walking it would throw
                // ConcurrentModificationException, and the UI queue only mirrors the others.
                // Paused files are moved.
                if (finishedQueue != fileQueue & offlineQueue != fileQueue & uiQueue != fileQueue) {

                List<ActiveFile> deleter = new ArrayList<>();
                for (ActiveFile f : fileQueue.getQueue()) {
                        LogWrapper.e(" added to remove " + " file : " + f);
                        f.clearSelf();
                        f.setStatus(ActiveFile.Status.OFFLINE);
                        offlineQueue.addNew(f);
                        deleter.add(f);
                    }

                    // Removal runs after the walk, because removing inside the for-each would
                    // throw ConcurrentModificationException.
                    for (ActiveFile f : deleter) {
                        LogWrapper.e(" added to removing file : " + f);
                        boolean result = fileQueue.getQueue().remove(f);
                        LogWrapper.e(" did remove succeed : " + result);
                    }
                }
            }
        }
    }

    /**
     * This method allows user to send all files from all queues and the {@link QueueManager#selectedFile}
     * with the specified MAC address to the offline queue. {@link FileQueue#deleteByMac(String)} is not
     * used as the objects must go to the offline queue and not be destroyed
     * @param mac the mac address of the devices files to be sent to the offline queue
     */
    public void transferFilesToOfflineQueueByMac(String mac) {
        synchronized (managerLock) {
            if (selectedFile != null) {
                // The selected file moves only when its MAC matches; otherwise it stays selected.
                if (selectedFile.getMac().equals(mac)) {
                    selectedFile.clearSelf();
                    selectedFile.setStatus(ActiveFile.Status.OFFLINE);
                    offlineQueue.addNew(selectedFile);
                    selectedFile = null;
                }
            }
            for (FileQueue fileQueue : allQueues) {
                // Same exclusions as transferAllFilesToOfflineQueue, so paused files with this MAC
                // are moved offline as well.
                if (finishedQueue != fileQueue & offlineQueue != fileQueue & uiQueue != fileQueue) {

                    List<ActiveFile> deleter = new ArrayList<>();
                    for (ActiveFile f : fileQueue.getQueue()) {
                        if (f.getMac().equals(mac)) {
                            LogWrapper.e(" added to remove " + " file : " + f);
                            f.clearSelf();
                            f.setStatus(ActiveFile.Status.OFFLINE);
                            offlineQueue.addNew(f);
                            deleter.add(f);
                        }
                    }

                    for (ActiveFile f : deleter) {
                        LogWrapper.e(" added to removing file : " + f);
                        boolean result = fileQueue.getQueue().remove(f);
                        LogWrapper.e(" did remove succeed : " + result);
                    }
                }
            }
        }
    }
}
