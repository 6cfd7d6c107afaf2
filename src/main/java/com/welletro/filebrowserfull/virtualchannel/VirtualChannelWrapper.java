/*
 * Singleton bridge to a native virtual channel: Java methods forward to native code, and the class
 * keeps two static sequence counters that every send uses. send stamps a message with the current
 * number and records it as last sent, but it never advances the counter. Callers therefore advance
 * it with incrementSeqNo or setLastSequenceAndIncrementCurrent between messages that need distinct
 * numbers.
 */
package com.welletro.filebrowserfull.virtualchannel;

public class VirtualChannelWrapper {

	private static VirtualChannelWrapper INSTANCE = null;
	private static int currentSequenceNumber = 0;
	private static int lastSentSequenceNumber = 0;
	
	// Tell if to create Wyse Virtual Channel
	public boolean shouldCreateWyseVirtualChannel(String location) {
		// True when no channel URI has been initialized, when the initialized one differs from
		// location, or when the native connection state is anything but 1. For example, the same
		// URI with state 0 still yields true.
		return (getLastInitilizedVirtualURI() == null
			|| !getLastInitilizedVirtualURI().equals(location)
			|| isVCWysebConnected() != 1);
	}

	public static int getLastSentSequenceNumber() {
		return lastSentSequenceNumber;
	}

	public static void setLastSentSequenceNumber(int lastSentSequenceNumber) {
		VirtualChannelWrapper.lastSentSequenceNumber = lastSentSequenceNumber;
	}

	public static void incrementSeqNo() {
		currentSequenceNumber++;
	}

	public static int getCurrentSequenceNumber() {
		return currentSequenceNumber;
	}

	public static void setCurrentSequenceNumber(int currentSequenceNumber) {
		VirtualChannelWrapper.currentSequenceNumber = currentSequenceNumber;
	}

	/**
	 * Lazily creates the single instance on the first call.
	 */
	static public VirtualChannelWrapper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new VirtualChannelWrapper();
		}
		
		return INSTANCE;
	}

	public void send(int flag, String content,int overRDP) {
		// Example: with current 5, the message goes out as 5 and last sent becomes 5, while
		// current stays 5 until something advances it.
		sendToChannel(flag, content, currentSequenceNumber,overRDP);
		lastSentSequenceNumber = currentSequenceNumber;
	}

	/**
	 * Records the current number as last sent and then advances it, so current 5 becomes last 5
	 * and current 6.
	 */
	public void setLastSequenceAndIncrementCurrent() {
		lastSentSequenceNumber = currentSequenceNumber;
		currentSequenceNumber++;
	}

	/**
	 * Sends JSON without a flag or sequence number and leaves both counters untouched.
	 */
	public void sendJson(String jsonStr,int overRDP) {
		sendJsonToChannel(jsonStr,overRDP);
	}

	private native void sendJsonToChannel(String jsonStr,int overRDP);

	private native void sendToChannel(int flag, String content,
			int sequenceNumber,int overRDP);

	public native void clearInitilizedVirtualURI();
	public native void clearInitilizedVideoVirtualURI();
	public native String getLastInitilizedVirtualURI();
	public native String getLastInitilizedVideoVirtualURI();
	public native int isVCWysebConnected();
	public native void sendFileChunk(int write,int chunk,int len,byte[] bytes,int overRDP);
}
