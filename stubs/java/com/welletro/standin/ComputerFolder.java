/*
 * Stand-in (see Companion): the disk of one of the user's computers as its companion program
 * serves it. Each computer is a local folder named in the system property wyse.computers
 * ("NAME|OS|MAC|/abs/folder", entries separated by ';'). The companion shows that folder as the
 * computer's root "/", with '/' between folder names ("/", "/docs", "/docs/a.txt"); a path that
 * resolves outside the folder (through "..", or a link pointing elsewhere) is refused.
 */
package com.welletro.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class ComputerFolder {

	/** Listing entry types (JSONFile FT). */
	static final int FT_MORE = 1;
	static final int FT_FILE = 2;
	static final int FT_FOLDER = 3;

	/** JSONFile II: no icon of its own, and the "new folder" row. */
	static final int NO_ICON = -1;
	static final int NEW_FOLDER_ROW = -2;

	final String name;
	final String os;
	final String mac;
	/** Canonical, so that resolved paths can be compared with it. */
	final File root;

	private ComputerFolder(String name, String os, String mac, File root) {
		this.name = name;
		this.os = os;
		this.mac = mac;
		this.root = root;
	}

	/**
	 * The computers named by wyse.computers now; entries without a folder are skipped.
	 */
	static List<ComputerFolder> all() {
		List<ComputerFolder> computers = new ArrayList<ComputerFolder>();
		String setting = System.getProperty("wyse.computers", "");
		for (String entry : setting.split(";")) {
			String[] fields = entry.trim().split("\\|");
			if (fields.length < 4 || fields[0].trim().length() == 0 || fields[3].trim().length() == 0) {
				continue;
			}
			try {
				File root = new File(fields[3].trim()).getCanonicalFile();
				computers.add(new ComputerFolder(fields[0].trim(), fields[1].trim(), fields[2].trim(), root));
			} catch (IOException e) {
				// a folder that cannot be named is not served
			}
		}
		return computers;
	}

	/**
	 * The computer a peer address belongs to: its resource part (after the last '/') or the
	 * whole address names the computer, as the native stand-in builds it from NAME.
	 */
	static ComputerFolder forUri(String peerUri) {
		if (peerUri == null) {
			return null;
		}
		String resource = peerUri.substring(peerUri.lastIndexOf('/') + 1);
		for (ComputerFolder c : all()) {
			if (c.name.equalsIgnoreCase(resource) || c.name.equalsIgnoreCase(peerUri)) {
				return c;
			}
		}
		return null;
	}

	// ======================================================= paths

	/**
	 * The local file of a remote path ("" is the root), or null when it would leave the folder.
	 * The file need not exist.
	 */
	File resolve(String remotePath) {
		if (remotePath == null) {
			return null;
		}
		try {
			File f = new File(root, remotePath).getCanonicalFile();
			if (f.equals(root) || f.getPath().startsWith(root.getPath() + File.separator)) {
				return f;
			}
		} catch (IOException e) {
			// unresolvable paths are refused like escaping ones
		}
		return null;
	}

	/** "/" for the root, else "/a/b" (no trailing '/'). */
	String remotePath(File f) {
		String rel = f.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
		return rel.startsWith("/") ? rel : "/" + rel;
	}

	/** A folder's path as listings give it, ending with '/'. */
	String folderPath(File dir) {
		String p = remotePath(dir);
		return p.endsWith("/") ? p : p + "/";
	}

	/**
	 * A plain name of a new entry: not empty, no separator, not "." or "..".
	 */
	static boolean isPlainName(String name) {
		return name != null && name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf('\0') < 0 && !name.equals(".") && !name.equals("..");
	}

	// ======================================================= listings

	/** Folders first, then files, each by name without regard to case. */
	static final Comparator<File> ORDER = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			if (a.isDirectory() != b.isDirectory()) {
				return a.isDirectory() ? -1 : 1;
			}
			int c = a.getName().compareToIgnoreCase(b.getName());
			return c != 0 ? c : a.getName().compareTo(b.getName());
		}
	};

	static File[] children(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, ORDER);
		return files;
	}

	/**
	 * A listing entry as JSONFile reads it: FT type, FN name, TG the part joined to the header's
	 * BF to make its path, FS size, DT date ("MM/dd/yyyy hh:mm aa"), II icon index, FA 1 for a
	 * video the computer can stream; FL, TL and DL are the lengths of FN, TG and DT.
	 */
	JSONObject entry(File f, String tag) throws JSONException {
		JSONObject o = new JSONObject();
		boolean folder = f.isDirectory();
		String date = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US).format(new Date(f.lastModified()));
		o.put("FT", folder ? FT_FOLDER : FT_FILE);
		o.put("FN", f.getName());
		o.put("FL", f.getName().length());
		o.put("TG", tag);
		o.put("TL", tag.length());
		o.put("FS", folder ? 0 : f.length());
		o.put("DT", date);
		o.put("DL", date.length());
		o.put("II", folder ? NO_ICON : Icons.indexFor(f.getName()));
		o.put("FA", !folder && isVideo(f.getName()) ? 1 : 0);
		return o;
	}

	/** The trailing row that asks for the rest of a listing; TG is the next start index. */
	static JSONObject moreEntry(int nextStart) throws JSONException {
		String tag = String.valueOf(nextStart);
		JSONObject o = new JSONObject();
		o.put("FT", FT_MORE);
		o.put("FN", "");
		o.put("TG", tag);
		o.put("TL", tag.length());
		return o;
	}

	/** The trailing row that lets the user make a folder in the folder listed. */
	static JSONObject newFolderEntry() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("FT", FT_FOLDER);
		o.put("FN", "");
		o.put("TG", "");
		o.put("II", NEW_FOLDER_ROW);
		return o;
	}

	/** A listing header as JSONFileBrowserHeader reads it. */
	static JSONObject header(int start, int total, String baseFolder, String searchDetails) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("ST", start);
		o.put("TE", total);
		o.put("BFL", baseFolder.length());
		o.put("BF", baseFolder);
		if (searchDetails != null) {
			o.put("IN", searchDetails);
		}
		return o;
	}

	private static boolean isVideo(String fileName) {
		String type = URLConnection.guessContentTypeFromName(fileName);
		return type != null && type.startsWith("video/");
	}

	// ======================================================= file operations

	/** dir/name, or "name (1).ext", "name (2).ext", ... when that is taken. */
	static File freeName(File dir, String name) {
		File f = new File(dir, name);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; f.exists(); i++) {
			f = new File(dir, base + " (" + i + ")" + ext);
		}
		return f;
	}

	static boolean isInside(File f, File dir) {
		return f.equals(dir) || f.getPath().startsWith(dir.getPath() + File.separator);
	}

	static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			if (!to.mkdir()) {
				throw new IOException("cannot make " + to);
			}
			for (File child : children(from)) {
				copy(child, new File(to, child.getName()));
			}
		} else {
			InputStream in = new FileInputStream(from);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					byte[] buffer = new byte[64 * 1024];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			to.setLastModified(from.lastModified());
		}
	}

	static boolean delete(File f) {
		if (f.isDirectory()) {
			for (File child : children(f)) {
				if (!delete(child)) {
					return false;
				}
			}
		}
		return f.delete();
	}

	// ======================================================= printers

	/**
	 * The computer's printers are the folders inside "<folder>.printers" beside its folder (none
	 * when that folder is missing); a print job is a copy of the printed file in its printer's
	 * folder.
	 */
	File printersFolder() {
		return new File(root.getPath() + ".printers");
	}

	List<String> printers() {
		List<String> names = new ArrayList<String>();
		File[] printers = printersFolder().listFiles();
		if (printers != null) {
			Arrays.sort(printers, ORDER);
			for (File p : printers) {
				if (p.isDirectory()) {
					names.add(p.getName());
				}
			}
		}
		return names;
	}

	/** Records the print; null when done, else the reason it was refused. */
	String print(String printer, String remotePath) {
		File file = resolve(remotePath);
		if (file == null || !file.isFile()) {
			return Companion.ERROR_NOT_FOUND;
		}
		if (!isPlainName(printer) || !printers().contains(printer)) {
			return Companion.ERROR_NO_PRINTER;
		}
		try {
			copy(file, freeName(new File(printersFolder(), printer), file.getName()));
		} catch (IOException e) {
			return Companion.ERROR_FAILED;
		}
		return null;
	}
}
