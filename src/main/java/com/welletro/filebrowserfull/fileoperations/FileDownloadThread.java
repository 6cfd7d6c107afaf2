/*
 * Requests the owner's download chunks strictly one at a time, in index order, over the virtual
 * channel. After each request it waits on the owner's request lock until another thread notifies
 * it. It needs the owner's file info and request lock set before run.
 */
package com.welletro.filebrowserfull.fileoperations;

import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelHandler;

public class FileDownloadThread implements Runnable {
    ActiveFile owner;
    public FileDownloadThread(ActiveFile owner)
    {
        this.owner = owner;
    }
    
    public void run()
    {
        int chunkCount = owner.getRawFileInfo().getNumberOfChunks();
        int transaction = owner.getRawFileInfo().getTransId();
        int chunksCompleted = 0;
        while(chunksCompleted < chunkCount)
        {
            synchronized(owner.getRequestLock())
            {
                VirtualChannelHandler.vcRequestRawFileChunkInJson(transaction, chunksCompleted,VirtualChannelHandler.OVER_AETHER);
                chunksCompleted++;
                try
                {
                    // If interrupted, it logs and continues with the next chunk.
                    owner.getRequestLock().wait();
                }
                catch(InterruptedException ie)
                {
                    LogWrapper.e("Wait Failed: ");
                }
            }
            
        }
    }
    
}
