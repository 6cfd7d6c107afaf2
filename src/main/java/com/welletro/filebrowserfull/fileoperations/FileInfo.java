/*
 * Holds a file path, a chunk size kept as text, a handler and a runnable for one transfer. They
 * are set by the constructor and changed only through the setters, with no logic of its own.
 */
package com.welletro.filebrowserfull.fileoperations;

import android.os.Handler;

/**
 * A bean representation of a file to be transferred.
 */
public class FileInfo {
    Handler handler;
    Runnable runnable;
    String path;
    /**
     * Stored as a string, unlike ActiveFile's integer chunk size, and never parsed here.
     */
    String chunkSize;

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getChunkSize() {
        return this.chunkSize;
    }

    public void setChunkSize(String chunkSize) {
        this.chunkSize = chunkSize;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Runnable getRunnable() {
        return this.runnable;
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public FileInfo (String path, String chunkSize, Handler handler, Runnable runnable) {
        this.path = path;
        this.chunkSize = chunkSize;
        this.handler = handler;
        this.runnable = runnable;
    }
}
