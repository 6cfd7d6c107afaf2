/*
 * Static helpers that turn file, print and video requests into virtual channel messages. Each one
 * builds a payload, usually a JSON request object serialized with toJsonString. It then passes the
 * payload with a VirtualChannels flag to the shared VirtualChannelWrapper instance, which tags it
 * with the current sequence number. The overRDP argument is passed on unchanged to pick the
 * transport.
 */
package com.welletro.filebrowserfull.virtualchannel;

import com.welletro.filebrowserfull.json.JSONPrintFileRequest;
import com.welletro.filebrowserfull.json.JsonFileDownloadInfoRequest;
import com.welletro.filebrowserfull.json.JsonFileRawFileChunkRequest;
import com.welletro.filebrowserfull.json.JsonFileUploadInit;

public class VirtualChannelHandler {
	/**
	 * These are the transport selectors passed as overRDP, and since they are not final, any
	 * caller can reassign them.
	 */
	public static int OVER_AETHER = 0;
	public static int OVER_RDP = 1;
	public static void vcRequestRawFileInfoInJson(String fileName,int chunkSize,int overRDP)
	{
		// The requested chunk size travels with the file name in the info request.
		JsonFileDownloadInfoRequest jsonUploadInit = new JsonFileDownloadInfoRequest(fileName, chunkSize);
		VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_GETRAWFILEINFO,jsonUploadInit.toJsonString(),overRDP);
	}
	
	public static void vcSendFileUploadInit(String fileName, String fileUploadDir,int transId,long fileSize,int numberofTotalChunks,int chunkSize,String md5Hash,int overRDP)
	{
		// All upload parameters, including the precomputed total chunk count and MD5 hash, go into
		// one init message, and none of them are checked here.
		JsonFileUploadInit jsonUploadInit = new JsonFileUploadInit(fileName, fileUploadDir,transId,fileSize,numberofTotalChunks,chunkSize,md5Hash);
		VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_UPLOAD_INIT,jsonUploadInit.toJsonString(),overRDP);
	}
	
	public static void vcSendFileUploadChunk(String fileName, String fileUploadDir,int transId,long fileSize,int numberofTotalChunks,int chunkSize,String md5Hash,int overRDP){
		JsonFileUploadInit jsonUploadInit = new JsonFileUploadInit(fileName, fileUploadDir,transId,fileSize,numberofTotalChunks,chunkSize,md5Hash);
		VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_UPLOAD_INIT,jsonUploadInit.toJsonString(),overRDP);
	}
	
	public static void vcRequestRawFileChunkInJson(int fileId,int chunk,int overRDP)
	{
		// Asks for one chunk of a file by numeric file id and chunk index rather than by name.
		JsonFileRawFileChunkRequest req = new JsonFileRawFileChunkRequest(fileId,chunk);
		VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_GETRAWFILEDATA, req.toJsonString(),overRDP);
	}
	
	public static void vcRequestVideoBoost(String videoAddress,int overRDP)
	{
		// Unlike the other requests, the address is sent as raw text and is not wrapped in JSON.
		VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_STARTVIDEOBOOST, videoAddress, overRDP);
	}
	
	public static void vcStopVideoBoost(int overRDP)
	{
		// Stop carries null content, so the flag alone identifies the request.
		VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_STOPVIDEOBOOST, null,overRDP);
	}
	
	public static void vcRequestPrinters(int overRDP)
	{
		// The content is null here too, so the flag is the whole request.
		VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_GETPRINTERS, null,overRDP);
	}
	
	public static void vcPrintFile(String printerName,String fileName,int overRDP)
	{
		JSONPrintFileRequest req = new JSONPrintFileRequest(printerName, fileName);
		VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_PRINTFILE, req.toJsonString(),overRDP);
	}
}
