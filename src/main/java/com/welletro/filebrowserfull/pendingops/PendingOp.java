package com.welletro.filebrowserfull.pendingops;

/**
 * An operation FileSystem keeps until the Wyse virtual channel to its computer is up.
 * FileSystem.runPendingOp() opens the channel to getUri() with getFileShareKey() first when it
 * is missing, and otherwise runs handlePendingOp().
 */
public interface PendingOp {

    public String getUri();

    public String getFileShareKey();

    public void handlePendingOp();
}
