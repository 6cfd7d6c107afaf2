/*
 * Stand-in for the companion program that runs on each of the user's computers and answers the
 * file browser over Google Talk (XMPP commands of xmpp/XmppMessages) and over the Wyse virtual
 * channel (virtualchannel/VirtualChannelHandler, file transfers of fileoperations/FileSystem).
 * That program and its servers cannot be had; this one serves, for real, the local folder each
 * computer of the system property wyse.computers names (see ComputerFolder).
 *
 * The native stand-in (stubs/native) forwards JingleWrapper.sendXmpp to onXmpp and the virtual
 * channel sends to onChannel / onFileChunk. Answers go back, one command at a time on the
 * companion's own thread, the way the native library delivers them: AutoDiscovery.xmppReturn for
 * XMPP, FileSystem's handleReturned* / receivePrinters callbacks for the channel.
 *
 * XMPP replies are {"cmdId": the command, "data": JSON text, "index": the command's index}:
 *   16 folder listing    data = [header, entries..., then a "more" row (FT 1, TG = next start)
 *                        or the "new folder" row (II -2)]; header ST start, TE total, BF folder
 *                        ending in '/'; a page holds PAGE_SIZE entries. nFileType 1 asks for the
 *                        page starting at the last path element ("/docs/20").
 *   25 search            data = listing of the matches (BF "", TG full path, IN {folder,term});
 *                        a new index starts a search, the same index again gives its next page.
 *   34 cancel search     no reply; forgets the peer's searches.
 *   44 printers          data = [{"printerName": ...}, ...]: the folders in "<folder>.printers"
 *                        beside the computer's folder; a print is a copy of the file put there.
 *   45 print, 51 move, 52 delete, 53 rename, 54 copy, 55 new folder
 *                        data = {"status": 0} done, or {"status": 1, "error": ERROR_*}
 *   63 icon              data = {"iconIndex": n, "icon": Base64 PNG} (no icon: iconIndex only)
 *   69 share key         data = the request's members plus "shareKey"
 */
package com.welletro.standin;

import android.util.Log;

import com.welletro.filebrowserfull.virtualchannel.VirtualChannelWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Companion {

	private static final String TAG = "Companion";

	/** Entries in one page of a listing or of search results. */
	static final int PAGE_SIZE = 20;

	/** Reasons in {"status": 1, "error": ...} replies. */
	static final String ERROR_NOT_FOUND = "not found";
	static final String ERROR_EXISTS = "already exists";
	static final String ERROR_INVALID_NAME = "invalid name";
	static final String ERROR_REFUSED = "refused";
	static final String ERROR_FAILED = "failed";
	static final String ERROR_NO_PRINTER = "no such printer";

	/** Channel codes (virtualchannel/VirtualChannels). */
	private static final int CLIENT_GETRAWFILEINFO = 39;
	private static final int CLIENT_GETRAWFILEDATA = 43;
	private static final int CLIENT_GETPRINTERS = 44;
	private static final int CLIENT_PRINTFILE = 45;
	private static final int CLIENT_UPLOAD_INIT = 48;

	/** Channel upload errors (0 is none). */
	private static final int UPLOAD_REFUSED = 1;
	private static final int UPLOAD_CORRUPT = 2;

	/** One thread answers everything, in the order asked. */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "companion");
			t.setDaemon(true);
			return t;
		}
	});

	/** Searches by peer + "\n" + search index. */
	private static final Map<String, Search> searches = new ConcurrentHashMap<String, Search>();
	/** Downloads by the transaction id given out with their file info. */
	private static final Map<Integer, Download> downloads = new ConcurrentHashMap<Integer, Download>();
	private static int nextTransId = 1;
	/** Uploads by the transaction id the device chose. */
	private static final Map<Integer, Upload> uploads = new ConcurrentHashMap<Integer, Upload>();

	private Companion() {
	}

	// ======================================================= entry points (native stand-in)

	/**
	 * An XMPP command sent to the computer at toUri; answered through autoDiscovery.xmppReturn.
	 */
	public static void onXmpp(final Object autoDiscovery, final String toUri, final String json) {
		final ComputerFolder computer = ComputerFolder.forUri(toUri);
		if (autoDiscovery == null || computer == null || json == null) {
			Log.w(TAG, "No computer answers " + toUri);
			return;
		}
		WORKER.execute(new Runnable() {
			@Override
			public void run() {
				answerXmpp(autoDiscovery, toUri, computer, json);
			}
		});
	}

	/**
	 * A channel request (flag = VirtualChannels.CLIENT_*) on the channel last opened; answered
	 * through fileSystem's callbacks.
	 */
	public static void onChannel(final Object fileSystem, final int flag, final String content, final int seq) {
		final ComputerFolder computer = ComputerFolder.forUri(
				VirtualChannelWrapper.getInstance().getLastInitilizedVirtualURI());
		if (fileSystem == null || computer == null) {
			Log.w(TAG, "No channel for request " + flag);
			return;
		}
		WORKER.execute(new Runnable() {
			@Override
			public void run() {
				answerChannel(fileSystem, computer, flag, content, seq);
			}
		});
	}

	/**
	 * One chunk of an upload started with CLIENT_UPLOAD_INIT.
	 */
	public static void onFileChunk(final Object fileSystem, int seq, final int chunkId, final int transId, byte[] data) {
		if (fileSystem == null || data == null) {
			return;
		}
		final byte[] bytes = data.clone();
		WORKER.execute(new Runnable() {
			@Override
			public void run() {
				receiveChunk(fileSystem, transId, chunkId, bytes);
			}
		});
	}

	/**
	 * The folder served as the computer at peerUri, or null when no computer has that address.
	 */
	public static String computerFolder(String peerUri) {
		ComputerFolder computer = ComputerFolder.forUri(peerUri);
		return computer != null ? computer.root.getPath() : null;
	}

	// ======================================================= XMPP commands

	private static void answerXmpp(Object autoDiscovery, String uri, ComputerFolder computer, String json) {
		try {
			JSONObject command = new JSONObject(json);
			int cmdId = command.optInt("cmdId", -1);
			String index = command.optString("index", "");
			String data = command.optString("data", "");
			JSONObject request = data.trim().startsWith("{") ? new JSONObject(data) : new JSONObject();
			String reply;
			switch (cmdId) {
				case 16:
					reply = list(computer, request);
					break;
				case 25:
					reply = search(computer, uri + "\n" + index, request);
					break;
				case 34:
					for (Iterator<String> keys = searches.keySet().iterator(); keys.hasNext();) {
						if (keys.next().startsWith(uri + "\n")) {
							keys.remove();
						}
					}
					return;
				case 44:
					reply = printers(computer).toString();
					break;
				case 45:
					reply = status(computer.print(request.optString("PrinterName", null), request.optString("FileName", null)));
					break;
				case 51:
					reply = status(transfer(computer, request, true));
					break;
				case 52:
					reply = status(delete(computer, request));
					break;
				case 53:
					reply = status(rename(computer, request));
					break;
				case 54:
					reply = status(transfer(computer, request, false));
					break;
				case 55:
					reply = status(newFolder(computer, request));
					break;
				case 63:
					reply = icon(request);
					break;
				case 69:
					reply = shareKey(request);
					break;
				default:
					Log.w(TAG, "Unknown command " + json);
					return;
			}
			JSONObject answer = new JSONObject();
			answer.put("cmdId", cmdId);
			answer.put("data", reply);
			answer.put("index", index);
			call(autoDiscovery, "xmppReturn", new Class<?>[] { String.class, String.class }, uri, answer.toString());
		} catch (Exception e) {
			Log.e(TAG, "Failed to answer " + json, e);
		}
	}

	private static String status(String error) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("status", error == null ? 0 : 1);
		if (error != null) {
			o.put("error", error);
		}
		return o.toString();
	}

	/** JSONFileRequest {nFileType, nFileNameLen, FileName}. */
	private static String list(ComputerFolder computer, JSONObject request) throws JSONException {
		String path = request.optString("FileName", "");
		int start = 0;
		if (request.optInt("nFileType", ComputerFolder.FT_FOLDER) == ComputerFolder.FT_MORE) {
			int cut = path.lastIndexOf('/');
			try {
				start = Integer.parseInt(path.substring(cut + 1));
			} catch (NumberFormatException e) {
				return "[]";
			}
			path = path.substring(0, cut + 1);
		}
		File dir = computer.resolve(path);
		if (dir == null || !dir.isDirectory() || start < 0) {
			return "[]";
		}
		List<File> files = visibleChildren(computer, dir);
		JSONArray listing = new JSONArray();
		listing.put(ComputerFolder.header(start, files.size(), computer.folderPath(dir), null));
		int end = Math.min(files.size(), start + PAGE_SIZE);
		for (int i = start; i < end; i++) {
			listing.put(computer.entry(files.get(i), files.get(i).getName()));
		}
		listing.put(end < files.size() ? ComputerFolder.moreEntry(end) : ComputerFolder.newFolderEntry());
		return listing.toString();
	}

	/** A folder's entries, less those that lead out of the computer's folder. */
	private static List<File> visibleChildren(ComputerFolder computer, File dir) {
		List<File> files = new ArrayList<File>();
		for (File f : ComputerFolder.children(dir)) {
			File canonical = computer.resolve(computer.remotePath(f));
			if (canonical != null) {
				files.add(f);
			}
		}
		return files;
	}

	/** JsonSearchFileRequest {folder, term, options}. */
	private static String search(ComputerFolder computer, String key, JSONObject request) throws JSONException {
		String folder = request.optString("folder", "");
		String term = request.optString("term", "");
		Search s = searches.get(key);
		if (s == null) {
			s = new Search();
			JSONObject details = new JSONObject();
			details.put("folder", folder);
			details.put("term", term);
			s.details = details.toString();
			File base = computer.resolve(folder);
			if (base != null && base.isDirectory() && term.length() > 0) {
				find(computer, base, term.toLowerCase(Locale.US), s.matches);
			}
			searches.put(key, s);
		}
		JSONArray page = new JSONArray();
		page.put(ComputerFolder.header(s.next, s.matches.size(), "", s.details));
		int end = Math.min(s.matches.size(), s.next + PAGE_SIZE);
		for (int i = s.next; i < end; i++) {
			File f = s.matches.get(i);
			page.put(computer.entry(f, computer.remotePath(f)));
		}
		if (end < s.matches.size()) {
			page.put(ComputerFolder.moreEntry(end));
		}
		s.next = end;
		return page.toString();
	}

	/** Entries under dir whose names hold term, folders before their contents. */
	private static void find(ComputerFolder computer, File dir, String term, List<File> matches) {
		for (File f : visibleChildren(computer, dir)) {
			if (f.getName().toLowerCase(Locale.US).contains(term)) {
				matches.add(f);
			}
			if (f.isDirectory()) {
				find(computer, f, term, matches);
			}
		}
	}

	private static JSONArray printers(ComputerFolder computer) throws JSONException {
		JSONArray list = new JSONArray();
		for (String name : computer.printers()) {
			JSONObject printer = new JSONObject();
			printer.put("printerName", name);
			list.put(printer);
		}
		return list;
	}

	/** JsonRemoteBatchOperation {files, destination}; a move or a copy into destination. */
	private static String transfer(ComputerFolder computer, JSONObject request, boolean move) {
		File dest = computer.resolve(request.optString("destination", null));
		JSONArray files = request.optJSONArray("files");
		if (dest == null || !dest.isDirectory() || files == null) {
			return ERROR_NOT_FOUND;
		}
		String error = null;
		for (int i = 0; i < files.length(); i++) {
			File src = computer.resolve(files.optString(i, null));
			if (src == null || !src.exists() || src.equals(computer.root)) {
				error = ERROR_NOT_FOUND;
			} else if (src.isDirectory() && ComputerFolder.isInside(dest, src)) {
				error = ERROR_REFUSED;
			} else if (move && src.getParentFile().equals(dest)) {
				// already there
			} else {
				File target = ComputerFolder.freeName(dest, src.getName());
				try {
					if (!move) {
						ComputerFolder.copy(src, target);
					} else if (!src.renameTo(target)) {
						ComputerFolder.copy(src, target);
						ComputerFolder.delete(src);
					}
				} catch (IOException e) {
					error = ERROR_FAILED;
				}
			}
		}
		return error;
	}

	/** JsonRemoteBatchOperation {files, destination ""}. */
	private static String delete(ComputerFolder computer, JSONObject request) {
		JSONArray files = request.optJSONArray("files");
		if (files == null) {
			return ERROR_NOT_FOUND;
		}
		String error = null;
		for (int i = 0; i < files.length(); i++) {
			File f = computer.resolve(files.optString(i, null));
			if (f == null || !f.exists()) {
				error = ERROR_NOT_FOUND;
			} else if (f.equals(computer.root)) {
				error = ERROR_REFUSED;
			} else if (!ComputerFolder.delete(f)) {
				error = ERROR_FAILED;
			}
		}
		return error;
	}

	/** JsonRemoteFileOperation {source: full path, destination: new name}. */
	private static String rename(ComputerFolder computer, JSONObject request) {
		File src = computer.resolve(request.optString("source", null));
		String name = request.optString("destination", null);
		if (src == null || !src.exists() || src.equals(computer.root)) {
			return ERROR_NOT_FOUND;
		}
		if (!ComputerFolder.isPlainName(name)) {
			return ERROR_INVALID_NAME;
		}
		File target = new File(src.getParentFile(), name);
		try {
			// Where names ignore case, "a.txt" to "A.txt" finds the file itself.
			if (target.exists() && !Files.isSameFile(src.toPath(), target.toPath())) {
				return ERROR_EXISTS;
			}
		} catch (IOException e) {
			return ERROR_FAILED;
		}
		return src.renameTo(target) ? null : ERROR_FAILED;
	}

	/** JsonNewFolder {folder: full path}. */
	private static String newFolder(ComputerFolder computer, JSONObject request) {
		File f = computer.resolve(request.optString("folder", null));
		if (f == null || f.equals(computer.root)) {
			return ERROR_REFUSED;
		}
		if (f.exists()) {
			return ERROR_EXISTS;
		}
		if (!ComputerFolder.isPlainName(f.getName())) {
			return ERROR_INVALID_NAME;
		}
		return f.mkdir() ? null : ERROR_FAILED;
	}

	/** JsonAdvancedIconRequest {iconIndex, width, height}. */
	private static String icon(JSONObject request) throws JSONException, IOException {
		int index = request.optInt("iconIndex", ComputerFolder.NO_ICON);
		JSONObject o = new JSONObject();
		o.put("iconIndex", index);
		byte[] png = Icons.png(index, request.optInt("width", 0), request.optInt("height", 0));
		if (png != null) {
			o.put("icon", Base64.getEncoder().encodeToString(png));
		}
		return o.toString();
	}

	/**
	 * The request names the shared file; the key is what another device presents when it opens
	 * the channel to fetch it (JingleWrapper.createWyseVirtualChannels).
	 */
	private static String shareKey(JSONObject request) throws JSONException {
		JSONObject o = new JSONObject(request.toString());
		o.put("shareKey", UUID.randomUUID().toString().replace("-", ""));
		return o.toString();
	}

	// ======================================================= virtual channel

	private static void answerChannel(Object fileSystem, ComputerFolder computer, int flag, String content, int seq) {
		try {
			JSONObject request = content != null && content.trim().startsWith("{") ? new JSONObject(content) : new JSONObject();
			switch (flag) {
				case CLIENT_GETRAWFILEINFO:
					String info = fileInfo(computer, request);
					if (info != null) {
						call(fileSystem, "handleReturnedFileInfo", new Class<?>[] { int.class, String.class }, seq, info);
					}
					break;
				case CLIENT_GETRAWFILEDATA:
					sendChunk(fileSystem, request.optInt("TransId", -1), request.optInt("ChunkId", -1));
					break;
				case CLIENT_GETPRINTERS:
					call(fileSystem, "receivePrinters", new Class<?>[] { String.class }, printers(computer).toString());
					break;
				case CLIENT_PRINTFILE:
					String error = computer.print(request.optString("PrinterName", null), request.optString("FileName", null));
					if (error != null) {
						Log.w(TAG, "Print refused: " + error);
					}
					break;
				case CLIENT_UPLOAD_INIT:
					startUpload(fileSystem, computer, request);
					break;
				default:
					Log.w(TAG, "Unanswered channel request " + flag);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to answer channel request " + flag, e);
		}
	}

	/**
	 * JsonFileDownloadInfoRequest {filename, chunksize} to JsonFileInfo {TransId, Size, Chunks};
	 * null (no answer) for a file that is not there or is too big to describe.
	 */
	private static String fileInfo(ComputerFolder computer, JSONObject request) throws JSONException {
		File f = computer.resolve(request.optString("filename", null));
		int chunkSize = request.optInt("chunksize", 0);
		if (f == null || !f.isFile() || f.length() > Integer.MAX_VALUE || chunkSize <= 0) {
			Log.w(TAG, "No file info for " + request);
			return null;
		}
		int size = (int) f.length();
		int transId;
		synchronized (downloads) {
			transId = nextTransId++;
		}
		downloads.put(transId, new Download(f, chunkSize, size));
		JSONObject o = new JSONObject();
		o.put("TransId", transId);
		o.put("Size", size);
		o.put("Chunks", (int) ((size + (long) chunkSize - 1) / chunkSize));
		return o.toString();
	}

	/** JsonFileRawFileChunkRequest {TransId, ChunkId}. */
	private static void sendChunk(Object fileSystem, int transId, int chunkId) throws Exception {
		Download d = downloads.get(transId);
		long offset = (long) chunkId * (d != null ? d.chunkSize : 0);
		if (d == null || chunkId < 0 || offset >= d.size) {
			Log.w(TAG, "No chunk " + chunkId + " of transfer " + transId);
			return;
		}
		byte[] bytes = new byte[(int) Math.min(d.chunkSize, d.size - offset)];
		RandomAccessFile in = new RandomAccessFile(d.file, "r");
		try {
			in.seek(offset);
			in.readFully(bytes);
		} finally {
			in.close();
		}
		call(fileSystem, "handleReturnedFileChunk", new Class<?>[] { int.class, int.class, int.class, byte[].class },
				transId, chunkId, bytes.length, bytes);
	}

	/**
	 * JsonFileUploadInit {filename, destination (a folder, or the file's full path), transId,
	 * size, chunks, chunkSize, md5Hash}. The data gathers in a temporary file that takes its
	 * place once every chunk is in (beside a file of the same name, never over it).
	 */
	private static void startUpload(Object fileSystem, ComputerFolder computer, JSONObject request) throws Exception {
		int transId = request.optInt("transId", -1);
		File dest = computer.resolve(request.optString("destination", null));
		String name = request.optString("filename", null);
		File target = null;
		if (dest != null && dest.isDirectory() && ComputerFolder.isPlainName(name)) {
			target = new File(dest, name);
		} else if (dest != null && !dest.equals(computer.root) && dest.getParentFile().isDirectory() && !dest.isDirectory()) {
			target = dest;
		}
		int chunks = request.optInt("chunks", -1);
		int chunkSize = request.optInt("chunkSize", 0);
		if (target == null || chunks < 0 || chunkSize <= 0) {
			Log.w(TAG, "Upload refused: " + request);
			call(fileSystem, "handleReturnedUploadInit", new Class<?>[] { int.class, int.class }, transId, UPLOAD_REFUSED);
			return;
		}
		Upload u = new Upload(target, request.optLong("size", 0), chunks, chunkSize, request.optString("md5Hash", ""),
				File.createTempFile("companion-upload", ".part"));
		u.temp.deleteOnExit();
		uploads.put(transId, u);
		call(fileSystem, "handleReturnedUploadInit", new Class<?>[] { int.class, int.class }, transId, 0);
		if (chunks == 0) {
			finishUpload(fileSystem, transId, u);
		}
	}

	private static void receiveChunk(Object fileSystem, int transId, int chunkId, byte[] bytes) {
		Upload u = uploads.get(transId);
		if (u == null || chunkId < 0 || chunkId >= u.chunks) {
			Log.w(TAG, "Unexpected chunk " + chunkId + " of upload " + transId);
			return;
		}
		try {
			RandomAccessFile out = new RandomAccessFile(u.temp, "rw");
			try {
				out.seek((long) chunkId * u.chunkSize);
				out.write(bytes);
			} finally {
				out.close();
			}
			u.received.set(chunkId);
			call(fileSystem, "handleReturnedChunkConfirmation", new Class<?>[] { int.class, int.class, int.class },
					transId, 0, chunkId);
			if (u.received.cardinality() == u.chunks) {
				finishUpload(fileSystem, transId, u);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to store chunk " + chunkId + " of upload " + transId, e);
		}
	}

	/**
	 * Checks size and MD5 (when the device sent one as 32 hex digits) and puts the file in place.
	 */
	private static void finishUpload(Object fileSystem, int transId, Upload u) throws Exception {
		uploads.remove(transId);
		int error = 0;
		String md5 = u.md5.trim();
		if (u.temp.length() != u.size || (md5.matches("[0-9a-fA-F]{32}") && !md5.equalsIgnoreCase(md5Of(u.temp)))) {
			error = UPLOAD_CORRUPT;
		} else {
			File target = ComputerFolder.freeName(u.target.getParentFile(), u.target.getName());
			if (!u.temp.renameTo(target)) {
				ComputerFolder.copy(u.temp, target);
			}
		}
		u.temp.delete();
		call(fileSystem, "handleReturnedUploadFinishedConfirmation", new Class<?>[] { int.class, int.class }, transId, error);
	}

	private static String md5Of(File f) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(f);
		try {
			byte[] buffer = new byte[64 * 1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	// ======================================================= plumbing

	/** Calls a (possibly private) method of the app object, as the native library does. */
	private static void call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, types);
				m.setAccessible(true);
				m.invoke(target, args);
				return;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static final class Search {
		final List<File> matches = new ArrayList<File>();
		String details;
		int next;
	}

	private static final class Download {
		final File file;
		final int chunkSize;
		final long size;

		Download(File file, int chunkSize, long size) {
			this.file = file;
			this.chunkSize = chunkSize;
			this.size = size;
		}
	}

	private static final class Upload {
		final File target;
		final long size;
		final int chunks;
		final int chunkSize;
		final String md5;
		final File temp;
		final BitSet received = new BitSet();

		Upload(File target, long size, int chunks, int chunkSize, String md5, File temp) {
			this.target = target;
			this.size = size;
			this.chunks = chunks;
			this.chunkSize = chunkSize;
			this.md5 = md5;
			this.temp = temp;
		}
	}
}
