/*
 * Describes the request that starts an upload: the file name, destination, transfer id, byte size,
 * chunk count, chunk size and MD5 hash. Values are set through the constructor or setters and are
 * turned into JSON only when toJsonString is called, so later changes show up in the next call.
 * toString gives a plain text form for logging rather than JSON.
 */
package com.welletro.filebrowserfull.json;

import com.welletro.filebrowserfull.helper.LogWrapper;

import org.json.JSONObject;

/**
 * Upload initialization command request class.
 */
public class JsonFileUploadInit {
    /**
     * The filename to use.
     */
    String filename;

    /**
     * The destination we are uploading to.
     */
    String destination;

    /**
     * The transfer id of the upload.
     */
    int transId;

    /**
     * The size of the file in bytes.
     */
    long size;


    /**
     * The number of chunks to upload
     */
    int chunks;

    /**
     * The size of the chunks.
     */
    int chunkSize;

    /**
     * The md5 hash of the file.
     */
    String md5Hash;

    /**
     * Stores all seven values as given; chunks and chunkSize are not checked against size.
     */
    public JsonFileUploadInit(String filename, String destination, int transId, long size, int chunks, int chunkSize, String md5Hash) {
        this.filename = filename;
        this.destination = destination;
        this.transId = transId;
        this.size = size;
        this.chunks = chunks;
        this.chunkSize = chunkSize;
        this.md5Hash = md5Hash;
    }

    public String toString() {
        return "filename: " + filename + " desitnation: " + destination + " transId:" + transId + " size: "
                + size + " chunks: " + chunks + " chunkSize: " + chunkSize + " md5Hash: " + md5Hash;
    }

    /**
     * Each key is put in its own try, so one failure is logged and the remaining keys are still
     * written. Keys use camelCase, such as transId and chunkSize, unlike the TransId key used by
     * JsonFileInfo and the chunk request. A null filename, destination or md5Hash leaves that key
     * out, as org.json removes keys put with null.
     */
    public String toJsonString() {
        JSONObject o = new JSONObject();

        try {
            o.put("filename", filename);
        } catch (Exception e) {
            LogWrapper.exception(e);
        }
        try {
            o.put("destination", destination);
        } catch (Exception e) {
            LogWrapper.exception(e);
        }
        try {
            o.put("transId", transId);
        } catch (Exception e) {
            LogWrapper.exception(e);
        }
        try {
            // size is put as a long, so sizes beyond the int range are written unchanged.
            o.put("size", size);
        } catch (Exception e) {
            LogWrapper.exception(e);
        }
        try {
            o.put("chunks", chunks);
        } catch (Exception e) {
            LogWrapper.exception(e);
        }
        try {
            o.put("chunkSize", chunkSize);
        } catch (Exception e) {
            LogWrapper.exception(e);
        }
        try {
            o.put("md5Hash", md5Hash);
        } catch (Exception e) {
            LogWrapper.exception(e);
        }
        return o.toString();
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public int getTransId() {
        return transId;
    }

    public void setTransId(int transId) {
        this.transId = transId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getChunks() {
        return chunks;
    }

    public void setChunks(int chunks) {
        this.chunks = chunks;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public void setMd5Hash(String md5Hash) {
        this.md5Hash = md5Hash;
    }
}
