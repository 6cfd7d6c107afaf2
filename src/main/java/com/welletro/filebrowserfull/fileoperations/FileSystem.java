/*
 * Coordinates file transfers over a virtual channel. Request methods send upload-init, file-info,
 * chunk, printer and print messages through VirtualChannelHandler, and the handleReturned
 * callbacks react to replies for the file QueueManager currently has selected. Each callback
 * checks the transaction or sequence number and the file's status under the file's lock, then
 * sends the next chunk or finishes the transfer, updates the UI through browserInterface and
 * continues the queue. The download callbacks and runPendingOp also hold the shared
 * uiOperationLock. A single instance comes from getInstance, and setBrowserInterface must be
 * called before callbacks that use browserInterface without a null check.
 */
package com.welletro.filebrowserfull.fileoperations;

import android.net.Uri;
import android.os.Handler;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.asynctask.InitVirtualWyseChannel;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserListActivity;
import com.welletro.filebrowserfull.fileoperations.ActiveFile.Status;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JsonFileInfo;
import com.welletro.filebrowserfull.pendingops.PendingOp;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelHandler;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelWrapper;

import java.io.File;
import java.util.Hashtable;

public class FileSystem {
	private BrowserInterface browserInterface;
	/**
	 * Serializes requestFileData so a file-info send and its sequence-number increment happen as
	 * one step.
	 */
	private Object reqFileInfoLock;
	/**
	 * Shared monitor for runPendingOp, handleReturnedFileChunk and handleReturnedFileInfo; callers
	 * fetch it through getUiOperationLock each time because setUiOperationLock can replace it.
	 */
	private Object uiOperationLock;
	
	/**
	 * Native method called once by the constructor, before the locks are created.
	 */
	public native int registerFileSystem();

	public void setPendingOpeartion(PendingOp pendings)
	{
		// Only stores the operation; runPendingOp consumes it.
		pendingOp=pendings;
		
	}

	/**
	 * If the pending operation's URI needs a virtual channel, it starts InitVirtualWyseChannel and
	 * keeps pendingOp for a later call. Otherwise it handles the operation and clears it, or
	 * restarts the queue's selected file when there is none.
	 */
	public final void runPendingOp()
	{
		
		synchronized(getInstance().getUiOperationLock())
		{
			
			
			if(pendingOp!=null)
			{
				if(VirtualChannelWrapper.getInstance().shouldCreateWyseVirtualChannel(pendingOp.getUri()))
					 new InitVirtualWyseChannel(pendingOp.getUri(), browserInterface,pendingOp.getFileShareKey());
				else
				{
					pendingOp.handlePendingOp();
					pendingOp=null;
				}
			}
			else
			{
				ActiveFile f = QueueManager.getInstance().getSelectedFile();
				if(f!=null)
				{
					// The file is reset to WAITING before startOperation, so it starts again from
					// the waiting state.
					f.setStatus(Status.WAITING);
					f.startOperation(browserInterface);
					
				}
			}
			
		}
	}
	
	private PendingOp pendingOp;
	/**
	 * Takes the last component of filePath and resolves it under localSpace. Android's File splits
	 * only on "/", so backslashes are split here as well: "C:\dir\a.txt" becomes "a.txt", and with
	 * localSpace "/sdcard" the result is "/sdcard/a.txt".
	 */
	public String localPathConverter(String localSpace, String filePath) {

		String filename = new File(filePath).getName();
		if (filename.contains("\\")) {
			// The regex "\\\\" matches one literal backslash.
			String[] parts = filename.split("\\\\");
			filename = parts[parts.length - 1];
		}

		File fullpath = new File(localSpace, filename);

		return fullpath.getAbsolutePath();
	}
	
	/**
	 * Same name extraction as localPathConverter, without the folder join.
	 */
	public String getFileName(String filePath)
	{
		String filename = new File(filePath).getName();
		if (filename.contains("\\")) {
			String[] parts = filename.split("\\\\");
			filename = parts[parts.length - 1];
		}	
		return filename;
	}

	/**
	 * Ignored unless the selected file's upload transaction id equals transId.
	 */
	public void handleReturnedUploadFinishedConfirmation(int transId, int error) {
		ActiveFile fileInDownload = QueueManager.getInstance().getSelectedFile();

		if (fileInDownload == null || fileInDownload.getUploadTransactionId() != transId)
			return;
		
		synchronized (fileInDownload.getLock()) {

			// Canceled, failed and paused files keep their state. Any other status marks the file
			// COMPLETED, shows a toast, finishes the queue entry, posts the file's runnable,
			// refreshes the UI and moves to the next operation.
			switch (fileInDownload.getStatus()) {

			case CANCELED:
				LogWrapper.v("Ignoring upload finish confirmation for canceled state.");
				return;

			case FAILED:
				LogWrapper.v("Ignoring upload finish confirmation for failed state.");
				return;
				
			case PAUSED:
				LogWrapper.v("Ignoring upload finish confirmation for paused state.");
				return;

				default:
					fileInDownload.setStatus(Status.COMPLETED);
					browserInterface.showToast(fileInDownload.getFileName()+" "+browserInterface.getActivity().getResources().getString(R.string.completed_transfer));
					

					QueueManager.getInstance().handleFinish();
					
					if(fileInDownload.getPostRunnable()!=null)
						browserInterface.getBrowserHandler().post(fileInDownload.getPostRunnable());
					
					if(browserInterface!=null)
						  browserInterface.updateStatusUI(true);
	
					IOUtils.continueOperation(browserInterface);
			} 
		}
	}

	/**
	 * Chunk bookkeeping and the UI update happen before the status check, so a confirmed chunk is
	 * recorded even when the file has since been paused, canceled or failed; only sending more
	 * stops.
	 */
	public void handleReturnedChunkConfirmation(int transId, int error, int chunk) {
		ActiveFile fileInDownload = QueueManager.getInstance().getSelectedFile();
		if (fileInDownload == null || fileInDownload.getUploadTransactionId() != transId)
			return;
		
		synchronized (fileInDownload.getLock()) {

			fileInDownload.setChunkFinished(chunk);
			fileInDownload.incrementChunkRecieved();
			
			if (browserInterface != null)
				browserInterface.updateStatusUI(false);
			
			if(fileInDownload.getStatus()==Status.CANCELED||fileInDownload.getStatus()==Status.FAILED||fileInDownload.getStatus()==Status.PAUSED)
				return;

			// -1 means no chunk is available, so nothing is sent; otherwise each confirmation
			// sends exactly one further chunk.
			int chk = fileInDownload.getNextChunk();
			if (chk != -1)
				fileInDownload.sendChunk(chk);

		}
	}

	public void handleReturnedUploadInit(int transId, int error) {
		ActiveFile fileInDownload = QueueManager.getInstance().getSelectedFile();
		if (fileInDownload == null || fileInDownload.getUploadTransactionId() != transId)
			return;
		
		synchronized (fileInDownload.getLock()) {
			// Unlike the other handlers, this check does not exclude PAUSED.
			if(fileInDownload.getStatus()==Status.CANCELED||fileInDownload.getStatus()==Status.FAILED)
				return;
			if (browserInterface != null)
				  browserInterface.updateStatusUI(true);
			
			// Try up to 20 times to get a chunk to send
			for (int i = 0; i < 20; i++) {
				int chunk = fileInDownload.getNextChunk();
				if (chunk != -1) {
					// Only one chunk is sent here; later chunks follow one per confirmation in
					// handleReturnedChunkConfirmation.
					fileInDownload.sendChunk(chunk);
					break;
				}
			}
		}
	}

	/**
	 * Sends the upload descriptor: name, destination, transaction id, total length, chunk count,
	 * chunk size and MD5.
	 */
	public void requestFileUploadInit(final String filename, String destination, int transId,
			long packetLength, int chunkCount, int chunkSize, String MD5) 
					
	{
		try
		{
		VirtualChannelHandler.vcSendFileUploadInit(filename,destination,transId,
				packetLength,chunkCount,chunkSize,MD5,VirtualChannelHandler.OVER_AETHER);
		
		
		// The sequence number advances only when the send returns normally; on an exception it is
		// left unchanged, and the exception is logged and rethrown so the caller fails the file.
		VirtualChannelWrapper.incrementSeqNo();
		}
		catch(Exception e)
		{
			LogWrapper.e("Parse error:"+e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The reply arrives in handleReturnedFileInfo, which accepts it only if it matches the file's
	 * stored info sequence number.
	 */
	public void requestFileData(final String filePath, int packetLength, Runnable run) {
		synchronized (reqFileInfoLock) {
			try{
			LogWrapper.v("Requesting file meta data for " + filePath);
			
			
			VirtualChannelHandler.vcRequestRawFileInfoInJson(filePath,
					packetLength, VirtualChannelHandler.OVER_AETHER);
			VirtualChannelWrapper.incrementSeqNo();
			}
			catch(Exception e)
			{
				LogWrapper.e("Parse error:"+e.getMessage());
				throw new RuntimeException(e);
			}
		}
	}
	
	
	public void setBrowserInterface(BrowserInterface handler) {
		browserInterface = handler;
	}

	/**
	 * Sends a printer-list request over the channel.
	 */
	public void requestPrinters(final BrowserInterface handler) {
			VirtualChannelHandler.vcRequestPrinters(VirtualChannelHandler.OVER_AETHER);
	}

	public void receivePrinters(final String jsonPrinters) {
		if (browserInterface != null) {
		}
	}

	public void printFile(String printerName, String filename) {
		VirtualChannelHandler.vcPrintFile(printerName,filename,VirtualChannelHandler.OVER_AETHER);
	}

	/**
	 * Locks uiOperationLock and then the file's lock, the same order as handleReturnedFileInfo;
	 * keeping this order stops the two from deadlocking.
	 */
	public final void handleReturnedFileChunk(int transId, int chunkId, int totalReadCount, byte[] byteData) {
		synchronized(getInstance().getUiOperationLock()){
		final ActiveFile fileInDownload = QueueManager.getInstance().getSelectedFile();
		if (fileInDownload == null || fileInDownload.getJfi() == null)
			return;
		
		synchronized (fileInDownload.getLock()) {

			// Chunks from a different transaction are dropped.
			if (fileInDownload.getJfi() != null && fileInDownload.getJfi().getTransId() != transId) {
				LogWrapper.e("Mismatch in transaction id for chunk data"
						+ fileInDownload.getFileName());
				return;
			}

			if (fileInDownload.getStatus() == Status.CANCELED
					|| fileInDownload.getStatus() == Status.FAILED) {
				LogWrapper.e("Downloading file operation failed or was canceled by user. ("
								+ fileInDownload.getFileName() + ")");
				return;
			}
			
			// A paused file drops the chunk without storing it.
			if (fileInDownload.getStatus() == Status.PAUSED)
				return;
			
			// Only chunks this file asked for are stored, so duplicate or unrequested chunk ids
			// are ignored.
			if (fileInDownload.getJfi() != null
					&& fileInDownload.getJfi().getTransId() == transId
					&& fileInDownload.isChunkRequested(chunkId)) {

		    
		    // Bytes accumulate per chunk: two 51200-byte chunks give 102400.
		    fileInDownload.setTotalTransferedData(byteData.length+ fileInDownload.getTotalTransferedData());
		    fileInDownload.addData(byteData, chunkId);
		    
		    
		    // Status is read after addData and getNextChunk, so any status change they make
		    // decides whether to request more or to finish.
		    int nextChunk = fileInDownload.getNextChunk();
		    if(browserInterface!=null)
				  browserInterface.updateStatusUI(false);
		    
		   
		    
		    if (fileInDownload.getStatus() == Status.DOWNLOADING) {
				if (nextChunk != -1) {
					// One request per received chunk keeps a single chunk in flight. Marking it
					// requested lets its reply pass the isChunkRequested check.
					VirtualChannelHandler.vcRequestRawFileChunkInJson(
							fileInDownload.getJfi().getTransId(), nextChunk, VirtualChannelHandler.OVER_AETHER);
					fileInDownload.setChunkRequested(nextChunk);
				}
			} else {
				// Any status other than DOWNLOADING ends the transfer. FAILED shows a dialog.
				// COMPLETED shows a toast and posts a list refresh, which requires
				// browserInterface to be a FileBrowserListActivity for the cast.
				if(fileInDownload.getStatus()==Status.FAILED)
					browserInterface.showFileFailedDialog();
				else if(fileInDownload.getStatus() == Status.COMPLETED)
				{
					browserInterface.showToast(
							fileInDownload.getFileName()+" "+browserInterface.getActivity().getResources().getString(R.string.completed_transfer));
					Handler h= ((FileBrowserListActivity)browserInterface).getHandler();
					h.post(new Runnable()
					{
						@Override
						public void run() {
						((FileBrowserListActivity) browserInterface).refresh(null, null);
				
						}
					});
					
							}
			
				// Finishes the queue entry, then either returns the file's URI to a pick request
				// or continues with the next operation.
				QueueManager.getInstance().handleFinish();
				browserInterface.hideDownloadForFileDialog();
				if(browserInterface!=null)
					  browserInterface.updateStatusUI(true);
				if(browserInterface.isPickAndReturn())
				{
					Uri uri = Uri.fromFile(new File(fileInDownload.getFixedNameForIO()));
					browserInterface.handlePickAndReturnFinished(uri);
				}
				else
					IOUtils.continueOperation(browserInterface);				
		    }
		}
		}
	}
	}

	/**
	 * Stale replies with the wrong sequence number, and files that are paused, canceled or failed,
	 * are ignored. Otherwise the JSON is parsed and attached to the file, and a file still in
	 * REQUESTING_INFO is started.
	 */
	public final void handleReturnedFileInfo(int seqNo, String json) {
		synchronized (getInstance().getUiOperationLock()) {
			
		
		ActiveFile file = QueueManager.getInstance().getSelectedFile();
		if (file == null)
			return;
		synchronized (file.getLock()) {
			if (file.getFileInfoSeqNo() != seqNo) {
				LogWrapper.e("The file info sequence number desn't match!");
				return;
			}
			if (file.getStatus() == Status.PAUSED
					|| file.getStatus() == Status.CANCELED
					|| file.getStatus() == Status.FAILED
					|| file.getFileInfoSeqNo() != seqNo)
				return;

			JsonFileInfo jfi = new JsonFileInfo(json);
			file.setJfi(jfi);
			  if(browserInterface!=null)
				  browserInterface.updateStatusUI(true);
			
			if (file.getStatus() == Status.REQUESTING_INFO)
				file.startOperation(browserInterface);
			
		}
		}
	}

	/**
	 * This does not mark the chunk as requested, and handleReturnedFileChunk stores the reply only
	 * if that chunk is marked requested on the selected file.
	 */
	public void requestDownloadChunk(int TransId, int counkCount) {
		VirtualChannelHandler.vcRequestRawFileChunkInJson(TransId,  counkCount, VirtualChannelHandler.OVER_AETHER);
		
	}
	/**
	 * Created on the first getInstance call and shared after that.
	 */
	private static FileSystem INSTANCE;

	public FileSystem() {
		registerFileSystem();
		reqFileInfoLock = new Object();
		uiOperationLock=new Object();
		pendingOp=null;
		
		postFileDownladActionMap=new Hashtable<String, Pair<Handler,Runnable>>();
	}
	public static FileSystem initilize() {
		return getInstance();
	}
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static FileSystem getInstance() {
		
		if (INSTANCE == null) {
			if (INSTANCE == null) {
				INSTANCE = new FileSystem();
			}
		}
		return INSTANCE;
	}	
	
	
	/**
	 * 50 * 1024 = 51200 bytes, the low variant is 25600, and the upload size is 32768. The upload
	 * size is not final, so it can change at runtime.
	 */
	public static final int DEFAULT_REQUEST_CHUNK_SIZE = 50 * 1024;
	public static final int LOW_DEFAULT_REQUEST_CHUNK_SIZE = 25 * 1024;
	public static int UPLOAD_CHUNK_SIZE = 32 * 1024;

	private Hashtable<String, Pair<Handler, Runnable>> postFileDownladActionMap;

	public Object getUiOperationLock() {
		return uiOperationLock;
	}

	/**
	 * Callers synchronize on whichever object is current when they enter.
	 */
	public void setUiOperationLock(Object uiOperationLock) {
		this.uiOperationLock = uiOperationLock;
	}
}
