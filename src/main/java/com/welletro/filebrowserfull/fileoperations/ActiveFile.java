/*
 * Tracks one queued file transfer with a remote host, either a chunked download into a local file
 * or a chunked upload from one, keyed by the host's MAC address. The constructor works out the
 * local path used for all file IO and posts the pre runnable. startOperation then opens a virtual
 * channel if one is needed, or requests file info or an upload init. After that it requests or
 * sends chunks. The per-chunk status array records progress, and addData posts the post runnable
 * once every chunk is received. The handler and both locks are transient, so
 * fixNullPointersAfterSerialization must be called after deserialization before they are used.
 */
package com.welletro.filebrowserfull.fileoperations;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.asynctask.InitVirtualWyseChannel;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JsonFileInfo;
import com.welletro.filebrowserfull.runnables.SerializableRunnable;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.utils.DeviceUtils;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelHandler;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class ActiveFile implements Serializable, Comparable<ActiveFile> {
    /**
     * Shared by all instances and never reset here. setUploadParams takes the current value as the
     * upload transaction id and then increments it, so the first upload gets 1000 and the next
     * gets 1001.
     */
    public static int FILE_UPLOAD_REQUEST_COUNT = 1000;
    private static final long serialVersionUID = 568034988008188194L;
    private String fileName;
    private String path;
    /**
     * Per-chunk state. It stays null until createChunkArray runs, through setJfi for downloads or
     * startUpload for uploads. allFilesCompleted, getFinishedChunkCount and the isChunk/setChunk
     * methods index it without a null check.
     */
    private ChunkStatus[] chunks;
    /**
     * Upload progress numerator for getUploadPercentage. On resume it is reset to the
     * finished-chunk count.
     */
    private int sentChunkCount;
    private Date startTime;
    private Status status;
    private Operation operation;
    private UUID id;
    private Date date;
    private int iconIndex;
    private Priority mPriority;

    private String upLoadMD5;
    public int fileInfoSeqNo;
    private long uploadfilesize;

    /**
     * Download progress numerator for getDownloadPercentage. addData increments it, and
     * startDownload recomputes it from the chunk array.
     */
    private int receivedChunkCount;
    /**
     * Byte total read by calculateTrasferSpeed. In this class only sendChunk adds to it.
     */
    private float totalTransferedData;
    private JsonFileInfo jfi;
    private String error;


    private String remotefilepath;

    /**
     * Posted on the handler at construction when both are present.
     */
    private SerializableRunnable pre;

    /**
     * Gets the final local path at construction, is handed to requestFileData, and is posted when
     * addData sees every chunk received.
     */
    private SerializableRunnable post;
    /**
     * Download chunk size sent with the file-info request. addData places chunks at a fixed
     * 51200-byte stride, so the two values must stay equal.
     */
    private int chunkSize;

    private String uploadLocation;
    private int uploadTransactionId;
    private int uploadChunkCount;
    private int uploadChunkSize;
    private int action_name;
    private Date queueDate;

    /**
     * Passed to InitVirtualWyseChannel whenever a channel has to be opened.
     */
    private String shareKey = null;

    /**
     * Local path used for every read, write and existence check. It can differ from the caller's
     * path after decoding, stripping or renaming.
     */
    private String fixedNameForIO = null;

    public String macAddress;

    /**
     * Upper bound on chunk requests issued by one startDownload call.
     */
    public static final int CUNCURRENT_REQUEST_COUNT = 20;

    /**
     * Not serialized, so it is null after deserialization until setHandler or
     * fixNullPointersAfterSerialization runs.
     */
    transient Handler handler;


    /**
     * Transient like the handler. It is handed out by getRequestLock, and FileDownloadThread waits
     * on it.
     */
    transient Object requestLock;
    /**
     * Guards clearSelf. It is null after deserialization until it is restored.
     */
    transient Object cunCurDownloadLock;

    public Object getLock() {
        return cunCurDownloadLock;
    }

    /**
     * Byte counters shown to the UI. addData adds each received chunk's length, and sendChunk adds
     * each sent chunk's size.
     */
    private long downloadedbytesUI = 0;
    private long uploadedbytesForUI = 0;

    public enum Operation {
        DOWNLOAD, UPLOAD
    }

    public enum Priority {
        HIGH, LOW
    }

    public enum Status {
        OFFLINE, CONNECTING, REQUESTING_INFO, DOWNLOADING, UPLOADING, COMPLETED, PAUSED, CANCELED, FAILED, WAITING, CHUNKING
    }

    /**
     * In this class a download chunk moves from NOT_REQUESTED to REQUESTED to RECIEVED. A sent
     * upload chunk is marked REQUESTED.
     */
    public enum ChunkStatus {
        NOT_REQUESTED, REQUESTED, RECIEVED, SENDING, SENT
    }

    /**
     * Builds fixedNameForIO from the directory, the detected separator and the URL-decoded,
     * stripped file name. For example, a%20b.txt decodes to "a b.txt" before invalid characters
     * are stripped. If decoding or stripping throws, the raw localfilepath is used instead.
     */
    public ActiveFile(String fileName, int iconIndex, Date date, String localfilepath, String remotefilepath, Handler handler,
            SerializableRunnable pre, SerializableRunnable post, Operation op, String uploadLocation, Priority priority, int action_name,
            String mac) {

        queueDate = new Date();
        mPriority = priority;
        macAddress = mac;
        this.iconIndex = iconIndex;
        this.date = date;
        String filePath = IOUtils.getFilePath(localfilepath);

        String seperator = IOUtils.detectFileSeperatorType(localfilepath);
        String decodedName = IOUtils.filename(localfilepath);
        try {
            decodedName = URLDecoder.decode(decodedName);
            decodedName = IOUtils.stripInvalidChars(decodedName);
            fixedNameForIO = filePath + seperator + decodedName;
        } catch (Exception e) {
            fixedNameForIO = localfilepath;
        }
        // A download never targets an existing file. If the computed path exists,
        // IOUtils.createNewName supplies another name.
        if (op == Operation.DOWNLOAD) {
            File fileToCheck = new File(fixedNameForIO);
            if (fileToCheck.exists()) {
                fixedNameForIO = IOUtils.createNewName(fixedNameForIO);
            }
        }

        LogWrapper.v("The fixed name for IO is: " + fixedNameForIO);
        // The post runnable learns the final path before anything can post it.
        if (post != null)
            post.updatePath(fixedNameForIO);


        this.remotefilepath = remotefilepath;
        this.handler = handler;
        this.pre = pre;
        this.post = post;
        this.chunkSize = 51200;
        this.fileName = fileName;
        this.uploadLocation = uploadLocation;
        // Every new transfer starts WAITING with zeroed counters and a fresh random id.
        status = Status.WAITING;
        requestLock = new Object();
        receivedChunkCount = 0;
        sentChunkCount = 0;
        this.action_name = action_name;
        id = UUID.randomUUID();
        cunCurDownloadLock = new Object();
        this.operation = op;
        this.totalTransferedData = 0;
        createDownloadFolders();
        // Pre is posted only when both the handler and pre are non-null.
        if (handler != null && pre != null) {
            handler.post(pre);
        }
    }

    /**
     * Identity is the UUID alone. The unchecked cast throws ClassCastException for an argument
     * that is not an ActiveFile, and a null argument throws NullPointerException.
     */
    public boolean equals(Object another) {
        return this.id.equals(((ActiveFile) another).getId());
    }

    @Override
    public String toString() {
        return "Mac: " + this.macAddress + " FileName: " + fileName + " Path: " + path + " Date: " + date + " Icon Index :" + iconIndex
                + " RemoteFilePath:" + remotefilepath + " key: " + this.shareKey;
    }

    // ======================================================= GETTER AND SETTERS ==========================================================

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Must run before startUpload, which sends these values in the init request. The chunk count
     * is the ceiling of size divided by chunk size. With a chunk size of 100,000, a 250,000-byte
     * file gives 2 full chunks plus a remainder, so 3. An MD5 failure is only logged, which leaves
     * upLoadMD5 as it was.
     */
    public void setUploadParams() {
        //File Size, md5, chunk size, chunk count, transaction id

        int mChunkSize = FileSystem.UPLOAD_CHUNK_SIZE;
        File f = new File(fixedNameForIO);
        long numC = f.length() / mChunkSize;
        if (f.length() % mChunkSize != 0) {
            numC++;
        }

        uploadfilesize = f.length();
        uploadTransactionId = FILE_UPLOAD_REQUEST_COUNT++;
        uploadChunkCount = (int) numC;
        uploadChunkSize = mChunkSize;
        try {
            upLoadMD5 = IOUtils.getMD5Checksum(fixedNameForIO).toString();
        } catch (Exception e) {
            LogWrapper.exception(e);
        }
    }

    /**
     * Increments the upload counter sentChunkCount, not receivedChunkCount.
     */
    public void incrementChunkRecieved() {
        sentChunkCount++;
    }

    public long getUpLoadFileSize() {
        return uploadfilesize;
    }

    /**
     * Returns 0 before file info arrives and 100 for a zero-size file. Otherwise it returns
     * received over total times 100, so 3 of 12 chunks gives 25.0.
     */
    public double getDownloadPercentage() {
        double perc = 100;
        if (jfi == null) {
            perc = 0;
        } else if (jfi.getSize() == 0) {
            // An empty file counts as fully downloaded.
        } else {
            perc *= receivedChunkCount;
            perc /= jfi.getNumberOfChunks();
        }
        return perc;
    }

    public long getSoFarUpload() {
        return uploadedbytesForUI;
    }

    public long getSoFarDownload() {
        return downloadedbytesUI;
    }

    /**
     * Returns 100 while uploadChunkCount is 0, which is the case before setUploadParams and for an
     * empty file. Otherwise 5 of 8 sent gives 500 / 8 = 62.5.
     */
    public double getUploadPercentage() {
        double perc = 100;
        if (uploadChunkCount != 0) {
            perc = sentChunkCount * 100;
            perc /= uploadChunkCount;
        }
        return perc;
    }

    public int getFileInfoSeqNo() {
        return fileInfoSeqNo;
    }

    public void setFileInfoSeqNo(int fileInfoSeqNo) {
        this.fileInfoSeqNo = fileInfoSeqNo;
    }

    public String getMac() {
        return macAddress;
    }

    /**
     * Looked up fresh from the discovery presence map on each call, so the result follows the
     * host's current address.
     */
    public String getUri() {
        return AutoDiscovery.getPresenceMap().getURI(this.macAddress);
    }

    public String getRemotefilepath() {
        return remotefilepath;
    }

    public void setRemotefilepath(String remotefilepath) {
        this.remotefilepath = remotefilepath;
    }

    public SerializableRunnable getPre() {
        return pre;
    }

    public void setPre(SerializableRunnable pre) {
        this.pre = pre;
    }

    public Runnable getPost() {
        return post;
    }

    public void setPost(SerializableRunnable post) {
        this.post = post;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * Maps status to a string resource id. CHUNKING has no case and yields state_unknown, and
     * CONNECTING maps to the download wording even for uploads.
     */
    public int getStatusAsString() {
        int resId = R.string.state_unknown;

        switch (status) {
            case CONNECTING:
                resId = R.string.connecting_for_download;
                break;
            case REQUESTING_INFO:
                resId = R.string.requesting_info;
                break;
            case DOWNLOADING:
                resId = R.string.downloading;
                break;
            case COMPLETED:
                resId = R.string.completed;
                break;
            case PAUSED:
                resId = R.string.paused;
                break;
            case CANCELED:
                resId = R.string.canceled;
                break;
            case FAILED:
                resId = R.string.failed;
                break;
            case WAITING:
                resId = R.string.waiting;
                break;
            case UPLOADING:
                resId = R.string.uploading;
                break;
            case OFFLINE:
                resId = R.string.offline;
                break;
        }
        return resId;
    }

    public JsonFileInfo getJfi() {
        return jfi;
    }

    /**
     * Replaces any existing array, so all earlier chunk progress is discarded.
     */
    public void createChunkArray(int numChunks) {
        this.chunks = new ChunkStatus[numChunks];
        for (int i = 0; i < numChunks; i++) {
            this.chunks[i] = ChunkStatus.NOT_REQUESTED;
        }
    }

    /**
     * Resets chunk state to match the new info. A null argument throws a NullPointerException.
     */
    public void setJfi(JsonFileInfo jfi) {
        this.jfi = jfi;
        createChunkArray(this.jfi.getNumberOfChunks());

    }

    public int getReceivedChunkCount() {
        return receivedChunkCount;
    }

    public void setReceivedChunkCount(int receivedChunkCount) {
        this.receivedChunkCount = receivedChunkCount;
    }

    public Object getRequestLock() {
        return requestLock;
    }

    public void setRequestLock(Object requestLock) {
        this.requestLock = requestLock;
    }

    /**
     * Returns the same object as getJfi.
     */
    public JsonFileInfo getRawFileInfo() {
        return jfi;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public SerializableRunnable getPreRunnable() {
        return this.pre;
    }

    public void setPreRunnable(SerializableRunnable runnable) {
        this.pre = runnable;
    }

    public Runnable getPostRunnable() {
        return this.post;
    }

    public void setPostRunnable(SerializableRunnable runnable) {
        this.post = runnable;
    }

    // ================================================== APPLICATION SPECIFIC METHODS ================================================================
    /**
     * Delete a file or a directory with its contents.
     * @param sFilePath path to the file/dir which is to be deleted.
     * @return boolean indicating whether the delete was successful or not.
     */
    public static boolean deleteFile(String sFilePath) {
        File oFile = new File(sFilePath);
        if (oFile.isDirectory()) {
            File[] aFiles = oFile.listFiles();
            for (File oFileCur : aFiles) {
                deleteFile(oFileCur.getAbsolutePath());
            }
        }
        return oFile.delete();
    }

    /**
     * Prefers external storage when an SD card is available, otherwise the app data folder. mkdir
     * creates only the last path level and its result is ignored.
     */
    public void createDownloadFolders() {
        File download;
        if (DeviceUtils.isSDCardAvailable()) {
            download = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.PocketCloud");
        } else {
            download = new File(Conf.APP_DATA_FOLDER.getAbsolutePath() + "/.PocketCloud");
        }
        if (!download.exists()) {
            download.mkdir();
        }
    }

    /**
     * Restores the transient members after deserialization. It must be called before clearSelf,
     * getLock users or handler posts.
     */
    public void fixNullPointersAfterSerialization(Object downloadLock, Object newRequestLock, Handler newHandler) {
        this.cunCurDownloadLock = downloadLock;
        this.handler = newHandler;
        this.requestLock = newRequestLock;
    }

    /**
     * Returns true only when chunk equals the whole file content byte for byte. It returns false
     * on any IO error.
     */
    public boolean compareByteArray(byte[] chunk, File f) {
        try {
            InputStream is = new FileInputStream(f);
            // Get the size of the file
            int length = (int) f.length();
            byte[] bytes = new byte[length];
            try {
                is.read(bytes);
            } finally {
                is.close();
            }
            boolean areEqual = Arrays.equals(chunk, bytes);
            return areEqual;
        } catch (FileNotFoundException e) {
            LogWrapper.e("File not found " + f.getName(), e);
        } catch (IOException e) {
            LogWrapper.exception(e);
        }
        return false;
    }

    /**
     * Keeps received chunks and resets every other chunk to NOT_REQUESTED. It drops the file info
     * so the next startDownload requests it again, and a later setJfi then rebuilds the array from
     * scratch.
     */
    public void clearSelf() {
        synchronized (this.cunCurDownloadLock) {
            if (this.chunks != null) {
                for (int i = 0; i < this.chunks.length; i++) {
                    if (this.chunks[i] != ChunkStatus.RECIEVED) {
                        chunks[i] = ChunkStatus.NOT_REQUESTED;
                    }
                }
            }
            this.jfi = null;
        }
    }

    /**
     * Reads chunk chunkId at offset chunkId times UPLOAD_CHUNK_SIZE. Every chunk is full size
     * except the last. With a hypothetical size of 1000 and a 2500-byte file, chunk 2 gives 3000 -
     * 2500 = 500 excess, so 1000 - 500 = 500 bytes.
     */
    public void sendChunk(int chunkId) {
        try {

            File f = new File(fixedNameForIO);
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try {
                raf.seek(0);
                long actualRemainder;
                if (((long) (chunkId + 1)) * FileSystem.UPLOAD_CHUNK_SIZE <= f.length()) {
                    actualRemainder = FileSystem.UPLOAD_CHUNK_SIZE;
                } else {
                    long remainder = ((long) (chunkId + 1)) * FileSystem.UPLOAD_CHUNK_SIZE;
                    remainder = remainder - f.length();
                    actualRemainder = FileSystem.UPLOAD_CHUNK_SIZE - remainder;
                }
                uploadedbytesForUI += actualRemainder;
                if (f.exists()) {
                    byte[] bytes = new byte[(int) actualRemainder];
                    raf.seek((long) chunkId * FileSystem.UPLOAD_CHUNK_SIZE);
                    totalTransferedData += actualRemainder;

                    raf.read(bytes);

                    // The sequence number advances before the send, so sendFileChunk uses the new
                    // current value.
                    VirtualChannelWrapper.getInstance().setLastSequenceAndIncrementCurrent();

                    VirtualChannelWrapper.getInstance().sendFileChunk(VirtualChannelWrapper.getCurrentSequenceNumber(), chunkId,
                            this.uploadTransactionId, bytes, VirtualChannelHandler.OVER_AETHER);
                    // Marked REQUESTED rather than done, so fixChunks on the next start returns it
                    // to NOT_REQUESTED and it is sent again.
                    chunks[chunkId] = ChunkStatus.REQUESTED;

                }
            } finally {
                raf.close();
            }
        } catch (FileNotFoundException fnfe) {
            LogWrapper.exception(fnfe);
        } catch (IOException ioe) {
            LogWrapper.exception(ioe);
        }
    }

    /**
     * Computes totalTransferedData times 60 over elapsed whole seconds, divided by 1024. For
     * example, 1,228,800 bytes over 60 seconds gives 1200. It is 0 before startTime is set, within
     * the first second, or with no data.
     */
    public float calculateTrasferSpeed() {
        float speed = 0;

        if (startTime != null) {

            Date now = new Date();
            long seconds = (now.getTime() - startTime.getTime()) / 1000;

            if (totalTransferedData != 0 && seconds > 0) {
                speed = (totalTransferedData * 60 / seconds) / 1024;
            }

        }

        return speed;
    }

    /**
     * Does nothing while paused, canceled or failed. If a channel must be created it goes
     * CONNECTING and starts the channel init. Otherwise the first run builds the chunk array and
     * sends the upload init, and a resume sends only the next unsent chunk.
     */
    private void startUpload(BrowserInterface bInterface) {
        LogWrapper.i("Starting upload.");
        if (getStatus() == Status.PAUSED) {
            /**
             * This file is paused or not accepting any more chunks.
             */
        } else if (getStatus() == Status.CANCELED || getStatus() == Status.FAILED) {
        } else {
            if (VirtualChannelWrapper.getInstance().shouldCreateWyseVirtualChannel(this.getUri())) {
                status = Status.CONNECTING;
                new InitVirtualWyseChannel(getUri(), bInterface, this.getFileShareKey()).start();
            } else {
                status = Status.UPLOADING;
                // Unacknowledged chunks from an earlier run become sendable again.
                fixChunks();
                startTime = new Date();
                if (chunks == null) {
                    sentChunkCount = 0;
                    createChunkArray(uploadChunkCount);
                    try {
                        FileSystem.getInstance().requestFileUploadInit(fileName, remotefilepath, uploadTransactionId, uploadfilesize,
                                uploadChunkCount, uploadChunkSize, upLoadMD5);
                    } catch (RuntimeException e) {
                        // Clearing chunks makes the next start repeat the init request instead of
                        // resuming.
                        chunks = null;
                        error = e.getMessage();
                        status = Status.FAILED;
                        return;
                    }
                    // Records the sequence number used for the init request.
                    fileInfoSeqNo = VirtualChannelWrapper.getLastSentSequenceNumber();
                } else {
                    status = Status.UPLOADING;
                    int finishedChunkCount = getFinishedChunkCount();
                    sentChunkCount = finishedChunkCount;
                    int i = getNextChunk();
                    if (i != -1) {
                        sendChunk(i);
                    }
                }
            }
        }
    }

    public void startOperation(BrowserInterface bInterface) {
        if (operation == Operation.DOWNLOAD) {
            startDownload(bInterface);
        } else if (operation == Operation.UPLOAD) {
            startUpload(bInterface);
        }
    }

    /**
     * Starts whatever QueueManager hands back, reset to WAITING. This instance itself is not
     * touched.
     */
    public void handleFinish(BrowserInterface bInterface) {
        ActiveFile availableFile = QueueManager.getInstance().handleFinish();
        if (availableFile != null) {
            availableFile.setStatus(Status.WAITING);
            availableFile.startOperation(bInterface);
        }

    }

    /**
     * Follows one of three paths. Without file info it opens a channel or requests the info. A
     * zero-size file is created and completed at once. Otherwise it resumes by requesting chunks
     * over the already-open channel for this host, or reopens that channel.
     */
    private void startDownload(BrowserInterface binterface) {
        if (getStatus() == Status.CANCELED || getStatus() == Status.FAILED) {
            //No new calls to start.
        } else {
            fixChunks();
            if (getJfi() == null) {
                setStatus(Status.WAITING);
                if (VirtualChannelWrapper.getInstance().shouldCreateWyseVirtualChannel(this.getUri())) {
                    new InitVirtualWyseChannel(getUri(), binterface, this.getFileShareKey()).start();
                } else {
                    startTime = new Date();
                    receivedChunkCount = 0;
                    requestFileInfo();
                }
            } else {
                startTime = new Date();
                // A zero-size file needs no chunk requests. It is created locally, the queue is
                // advanced and the status set to COMPLETED.
                if (getJfi().getSize() == 0) {
                    createEmptyFile();
                    QueueManager.getInstance().handleFinish();
                    binterface.hideDownloadForFileDialog();
                    setStatus(ActiveFile.Status.COMPLETED);
                    if (binterface != null) {
                        binterface.updateStatusUI(true);
                    }
                    // In pick-and-return mode the caller receives a file URI for the local path
                    // instead of the operation continuing.
                    if (binterface.isPickAndReturn()) {
                        Uri uriForManagers = Uri.fromFile(new File(fixedNameForIO));
                        binterface.handlePickAndReturnFinished(uriForManagers);
                    } else {
                        IOUtils.continueOperation(binterface);
                    }
                } else {
                    /*
                     * Based on the uri, I connect or if already connected I will resume right away.
                     */
                    String lastVC = VirtualChannelWrapper.getInstance().getLastInitilizedVirtualURI();
                    // Chunks are requested only when the last initialized channel is for this
                    // host's current URI.
                    if (lastVC != null && lastVC.equals(getUri())) {
                        // Resynchronizes the counter with the chunk array so the percentage
                        // matches what is actually on disk.
                        receivedChunkCount = getFinishedChunkCount();
                        int i = getNextChunk();
                        int forkTotalCount = 0;
                        setStatus(ActiveFile.Status.DOWNLOADING);
                        // Each requested chunk is marked REQUESTED, so getNextChunk moves past it.
                        // The loop stops after CUNCURRENT_REQUEST_COUNT requests, leaving the rest
                        // NOT_REQUESTED.
                        while (i != -1) {
                            if (forkTotalCount < ActiveFile.CUNCURRENT_REQUEST_COUNT) {
                                //Request chunk
                                FileSystem.getInstance().requestDownloadChunk(getJfi().getTransId(), i);
                                forkTotalCount++;
                                this.chunks[i] = ChunkStatus.REQUESTED;
                            } else {
                                break;
                            }
                            i = getNextChunk();
                        }
                    } else {
                        // A channel for a different host, or none at all, is initialized first
                        // instead of requesting chunks.
                        new InitVirtualWyseChannel(getUri(), binterface, this.getFileShareKey()).start();
                    }
                }
            }
        }
    }

    /**
     * Skipped once canceled. A RuntimeException from the request sets FAILED with its message, and
     * success records the sequence number of the request.
     */
    public void requestFileInfo() {

        if (status != Status.CANCELED) {
            status = Status.REQUESTING_INFO;
            try {
                FileSystem.getInstance().requestFileData(this.remotefilepath, this.chunkSize, this.post);
            } catch (RuntimeException e) {
                error = e.getMessage();
                status = Status.FAILED;
                return;
            }
            fileInfoSeqNo = VirtualChannelWrapper.getLastSentSequenceNumber();
        }

    }

    /**
     * Requires a non-null chunk array and returns true for an empty one.
     */
    public synchronized boolean allFilesCompleted() {
        for (int i = 0; i < this.chunks.length; i++) {
            if (this.chunks[i] != ChunkStatus.RECIEVED) {
                return false;
            }
        }
        return true;
    }

    public boolean isChunkRequested(int pos) {
        return this.chunks[pos] == ChunkStatus.REQUESTED;
    }

    public boolean isChunkFinished(int pos) {
        return this.chunks[pos] == ChunkStatus.RECIEVED;
    }

    public void setChunkFinished(int pos) {
        this.chunks[pos] = ChunkStatus.RECIEVED;
    }

    public void setChunkRequested(int pos) {
        this.chunks[pos] = ChunkStatus.REQUESTED;
    }

    public int getFinishedChunkCount() {
        int finishedCount = 0;
        for (int i = 0; i < this.chunks.length; i++) {
            if (this.chunks[i] == ChunkStatus.RECIEVED) {
                finishedCount++;
            }
        }
        return finishedCount;
    }

    /**
     * Returns the first NOT_REQUESTED index, or -1 when the array is null or has none. For
     * example, [RECIEVED, REQUESTED, NOT_REQUESTED] gives 2.
     */
    public int getNextChunk() {
        int i = -1;
        if (chunks != null) {
            for (i = 0; i < this.chunks.length; i++) {
                if (this.chunks[i] == ChunkStatus.NOT_REQUESTED) {
                    break;
                }
            }
        }
        if (chunks != null && i == this.chunks.length) {
            i = -1;
        }
        return i;
    }

    /**
     * Turns in-flight chunks back into NOT_REQUESTED so a restart requests or sends them again.
     */
    public void fixChunks() {
        if (chunks != null) {
            for (int i = 0; i < this.chunks.length; i++) {
                if (this.chunks[i] == ChunkStatus.REQUESTED) {
                    this.chunks[i] = ChunkStatus.NOT_REQUESTED;
                }
            }
        }
    }

    /**
     * Leaves an existing file untouched. An IO failure is only logged.
     */
    public synchronized void createEmptyFile() {
        File f = new File(fixedNameForIO);
        try {
            if (f.exists()) {
                LogWrapper.w("Empty file already exiss.");
            } else {
                f.createNewFile();
            }
        } catch (IOException ioe) {
            LogWrapper.e("Error while creating a new empty file", ioe);
        }
    }

    /**
     * Returns false only for a missing array, a null chunk or an out-of-range index. A write
     * failure still returns true but sets FAILED with the error. Chunks are written at offset
     * 51200 times the index, so chunk 3 lands at byte 153600. A repeated chunk number rewrites the
     * same bytes and increments receivedChunkCount again.
     */
    public synchronized boolean addData(byte[] chunk, int chunkNumber) {
        boolean retVal = true;
        if (chunks == null || chunk == null || chunkNumber < 0 || chunkNumber >= chunks.length) {
            retVal = false;
        } else {
            try {
                downloadedbytesUI += chunk.length;
                File f = new File(fixedNameForIO);
                RandomAccessFile raf = new RandomAccessFile(f, "rw");
                try {
                    raf.seek(51200L * chunkNumber);

                    raf.write(chunk);
                } finally {
                    raf.close();
                }
                receivedChunkCount++;
                this.chunks[chunkNumber] = ChunkStatus.RECIEVED;
                // On the last chunk the status becomes COMPLETED and the post runnable is posted,
                // if both the handler and post exist.
                if (allFilesCompleted()) {
                    this.status = Status.COMPLETED;
                    if (getHandler() != null && getPostRunnable() != null) {
                        getHandler().post(getPostRunnable());
                    }
                }

            } catch (IOException e) {
                this.error = e.getLocalizedMessage();
                LogWrapper.e("Localized error: " + e.getLocalizedMessage());
                LogWrapper.e("FileWrite error: " + e.getMessage());
                this.status = Status.FAILED;
            }
        }
        return retVal;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public String getUploadLocation() {
        return uploadLocation;
    }

    public void setUploadLocation(String uploadLocation) {
        this.uploadLocation = uploadLocation;
    }

    public int getUploadTransactionId() {
        return uploadTransactionId;
    }

    public void setUploadTransactionId(int uploadTransactionId) {
        this.uploadTransactionId = uploadTransactionId;
    }

    public Priority getPriority() {
        return mPriority;
    }

    public void setPriority(Priority priority) {
        this.mPriority = priority;
    }

    @Override
    public int compareTo(ActiveFile arg0) {
        // Orders by queue date, earliest first, regardless of id or priority.
        return this.getQueueDate().compareTo(arg0.getQueueDate());

    }

    public Date getQueueDate() {
        return queueDate;
    }

    public void setQueueDate(Date queueDate) {
        this.queueDate = queueDate;
    }

    public int getAction_name() {
        return action_name;
    }

    public void setAction_name(int action_name) {
        this.action_name = action_name;
    }

    public float getTotalTransferedData() {
        return totalTransferedData;
    }

    public void setTotalTransferedData(float totalTransferedData) {
        this.totalTransferedData = totalTransferedData;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getFixedNameForIO() {
        return fixedNameForIO;
    }

    public void setFixedNameForIO(String fixedNameForIO) {
        this.fixedNameForIO = fixedNameForIO;
    }

    public String getFileShareKey() {
        return shareKey;
    }

    public void setFileShareKey(String shareKey) {
        this.shareKey = shareKey;
    }
}
