package com.welletro.filebrowserfull.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.accounts.MD5Digest;
import com.welletro.filebrowserfull.asynctask.LocalFileSearch;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.filebrowser.utils.Constants;
import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.fileoperations.FileSystem;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.runnables.EmailLauncher;
import com.welletro.filebrowserfull.runnables.FileOpenerRunnable;
import com.welletro.filebrowserfull.runnables.MmsLauncher;
import com.welletro.filebrowserfull.utils.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * File helpers of the file browser: remote and local path parts, local files as listing entries,
 * local search, the icon store, and starting the queued transfers.
 */
public final class IOUtils {

    /**
     * Folder under Conf.APP_DATA_FOLDER holding the icons, one file per icon index.
     */
    private static final String ICON_FOLDER = "icons";

    /**
     * Deepest folder level a local search descends to (the start folder is level 1).
     */
    private static final int MAX_SEARCH_LEVEL = 16;

    private IOUtils() {
    }

    // ================================================== PATHS ==================================================

    /**
     * The separator of a path: the first "\\" or "/" in it, "\\" for a bare drive such as "C:",
     * and "/" when the path has none.
     */
    public static String detectFileSeperatorType(String path) {
        if (path != null) {
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c == '\\') {
                    return "\\";
                }
                if (c == '/') {
                    return "/";
                }
            }
            if (path.matches("[A-Za-z]:")) {
                return "\\";
            }
        }
        return "/";
    }

    /**
     * The last part of a path with either separator: "C:\\dir\\a.txt" and "/dir/a.txt/" give
     * "a.txt".
     */
    public static String filename(String path) {
        String p = trimSeparator(path);
        return p.substring(lastSeparator(p) + 1);
    }

    /**
     * The path without its last part and without the separator before it: "C:\\dir\\a.txt"
     * gives "C:\\dir", "/a.txt" and "a.txt" give "".
     */
    public static String getFilePath(String path) {
        String p = trimSeparator(path);
        int i = lastSeparator(p);
        return i < 0 ? "" : p.substring(0, i);
    }

    private static String trimSeparator(String path) {
        if (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\"))) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    /**
     * Drops the characters a local file name cannot hold.
     */
    public static String stripInvalidChars(String name) {
        return JSONFile.stripInvalidChars(name);
    }

    /**
     * A path next to the given one that does not exist yet: "dir/a.txt" gives "dir/a (1).txt",
     * or "dir/a (2).txt" when that exists too.
     */
    public static String createNewName(String path) {
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            File candidate = new File(file.getParent(), base + " (" + i + ")" + ext);
            if (!candidate.exists()) {
                return candidate.getPath();
            }
        }
    }

    /**
     * The download folder (".PocketCloud" on external storage, or in the app data folder without
     * one, as SplashActivity and ActiveFile make it); created if missing.
     */
    public static File getDownloadHome() {
        File home;
        if (DeviceUtils.isSDCardAvailable()) {
            home = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Conf.POCKETCLOUD_DOWNLOAD_FOLDER);
        } else {
            home = new File(Conf.APP_DATA_FOLDER.getAbsolutePath() + Conf.POCKETCLOUD_DOWNLOAD_FOLDER);
        }
        if (!home.isDirectory()) {
            home.mkdirs();
        }
        return home;
    }

    /**
     * Where a search of the whole device starts: Conf.APP_ROOT_FOLDER, as SplashActivity sets it.
     */
    public static File getRoot() {
        if (Conf.APP_ROOT_FOLDER != null) {
            return Conf.APP_ROOT_FOLDER;
        }
        return DeviceUtils.isSDCardAvailable() ? Environment.getExternalStorageDirectory() : Conf.APP_DATA_FOLDER;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteDirectory(File file) {
        return ActiveFile.deleteFile(file.getAbsolutePath());
    }

    /**
     * Lower-case hex MD5 of the file's content.
     */
    public static String getMD5Checksum(String path) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return MD5Digest.toHex(md.digest());
    }

    // ================================================== LISTING ENTRIES ==================================================

    /**
     * A listing entry ("local" MAC) for a local file or folder: its parent is the base folder and
     * its name the tag, so getFullPath gives the file's path. Null for a null file.
     */
    public static JSONFile convertFileToJson(File file, int type) {
        return file == null ? null : toJson(file, type, null, null);
    }

    private static JSONFile toJson(File file, int type, String searchFolder, String searchTerm) {
        String parent = file.getParent();
        String name = file.getName();
        boolean folder = file.isDirectory();
        return new JSONFile(0, folder ? 3 : 2, 0, 0, JSONFile.NO_ICON, 0, name.length(), name, name,
                new Date(file.lastModified()), folder ? 0 : file.length(), 0, parent == null ? 0 : parent.length(),
                parent, 0, type, searchFolder, searchTerm, "local");
    }

    /**
     * An entry for a remote file or folder path of the computer with the given MAC, such as the
     * folder being looked at (the upload location). getFullPath gives the path back, a folder's
     * ending in its separator as the browser keeps the folder looked at ("/docs" and "/docs/"
     * give "/docs/").
     */
    public static JSONFile convertFileToJson(String path, boolean isFolder, int type, String mac) {
        String parent = isFolder ? path : getFilePath(path);
        String name = filename(path);
        String tag = isFolder ? "" : name;
        return new JSONFile(0, isFolder ? 3 : 2, 0, 0, JSONFile.NO_ICON, 0, tag.length(), tag, name, null, 0,
                0, parent.length(), parent, 0, type, null, null, mac);
    }

    /**
     * The "new folder" row closing a listing, named after the given file.
     */
    public static JSONFile createNewFolderItem(File file, int type) {
        String name = file.getName();
        return new JSONFile(0, 3, 0, 0, JSONFile.ADD_NEW_FOLDER_COMPANION, 0, name.length(), name, name, null, 0,
                0, 0, "", 0, type, null, null, "local");
    }

    /**
     * Files and folders under the start folder whose name holds the tag, ignoring case (only
     * folders when attributes is Constants.SHOW_FOLDERS_ONLY), as search entries. Stops early
     * when the search task is no longer running.
     */
    public static List<JSONFile> searchLocal(LocalFileSearch task, File startFolder, int attributes, String tag,
            int level, BrowserInterface browserInterface) {
        List<JSONFile> found = new ArrayList<JSONFile>();
        search(task, startFolder, attributes, tag.toLowerCase(), level, found, startFolder.getAbsolutePath(), tag);
        return found;
    }

    private static void search(LocalFileSearch task, File folder, int attributes, String term, int level,
            List<JSONFile> found, String searchFolder, String tag) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!task.isRunning()) {
                return;
            }
            if (file.getName().toLowerCase().contains(term)
                    && (attributes != Constants.SHOW_FOLDERS_ONLY || file.isDirectory())) {
                found.add(toJson(file, JSONFile.FOR_SEARCH, searchFolder, tag));
            }
            if (file.isDirectory() && level < MAX_SEARCH_LEVEL) {
                search(task, file, attributes, term, level + 1, found, searchFolder, tag);
            }
        }
    }

    // ================================================== ICONS ==================================================

    private static File iconFile(String index) {
        return new File(new File(Conf.APP_DATA_FOLDER, ICON_FOLDER), index);
    }

    public static boolean hasIcon(String index) {
        return Conf.APP_DATA_FOLDER != null && iconFile(index).isFile();
    }

    /**
     * The stored icon, or null when there is none or it cannot be decoded.
     */
    public static Bitmap getIcon(String index) {
        if (!hasIcon(index)) {
            return null;
        }
        return BitmapFactory.decodeFile(iconFile(index).getAbsolutePath());
    }

    /**
     * Stores an icon sent as Base64 image data; false when it cannot be stored.
     */
    public static boolean writeIcon(String index, String icon) {
        if (Conf.APP_DATA_FOLDER == null || icon == null) {
            return false;
        }
        try {
            byte[] data = Base64.decode(icon, Base64.DEFAULT);
            File file = iconFile(index);
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            LogWrapper.e("Unable to store icon " + index, e);
            return false;
        }
    }

    // ================================================== TRANSFERS ==================================================

    /**
     * Queues the transfer and starts it when nothing else is transferring; otherwise it starts in
     * its turn, through continueOperation. Started under FileSystem's UI operation lock, as
     * runPendingOp does, so a reply cannot be handled before the request's sequence number is kept.
     */
    public static void startOperation(ActiveFile file, BrowserInterface browserInterface) {
        FileSystem fileSystem = FileSystem.getInstance();
        fileSystem.setBrowserInterface(browserInterface);
        synchronized (fileSystem.getUiOperationLock()) {
            if (QueueManager.getInstance().addFile(file)) {
                file.startOperation(browserInterface);
            }
        }
    }

    /**
     * Goes on with the queue after a transfer finished or was cancelled: FileSystem runs the
     * pending operation, or else starts the selected transfer.
     */
    public static void continueOperation(BrowserInterface browserInterface) {
        FileSystem fileSystem = FileSystem.getInstance();
        fileSystem.setBrowserInterface(browserInterface);
        fileSystem.runPendingOp();
    }

    /**
     * Downloads the remote file into the folder and opens it when done.
     */
    public static void downloadAndOpen(File folder, JSONFile remote, BrowserInterface browserInterface, int actionName) {
        ActiveFile file = createDownload(folder, remote, browserInterface, actionName);
        file.setPost(new FileOpenerRunnable(browserInterface, file.getFixedNameForIO()));
        startDownload(file, browserInterface, actionName);
    }

    /**
     * Downloads the remote file into the folder and offers it to a messaging app when done.
     */
    public static void downloadAndMms(File folder, JSONFile remote, BrowserInterface browserInterface, int actionName) {
        ActiveFile file = createDownload(folder, remote, browserInterface, actionName);
        file.setPost(new MmsLauncher(browserInterface, file.getFixedNameForIO()));
        startDownload(file, browserInterface, actionName);
    }

    /**
     * Downloads the remote file into the folder and offers it as an e-mail attachment when done.
     */
    public static void downloadAndEmail(File folder, JSONFile remote, BrowserInterface browserInterface, int actionName) {
        ActiveFile file = createDownload(folder, remote, browserInterface, actionName);
        file.setPost(new EmailLauncher(browserInterface, file.getFixedNameForIO()));
        startDownload(file, browserInterface, actionName);
    }

    /**
     * A high-priority download of the remote file into the folder. The runnable run on completion
     * is set afterwards, with the local name ActiveFile settled on.
     */
    private static ActiveFile createDownload(File folder, JSONFile remote, BrowserInterface browserInterface,
            int actionName) {
        String name = filename(remote.getFullPath());
        String local = new File(folder, name).getAbsolutePath();
        return new ActiveFile(remote.getFN() != null ? remote.getFN() : name, remote.getII(), remote.getDate(), local,
                remote.getFullPath(), browserInterface.getBrowserHandler(), null, null,
                ActiveFile.Operation.DOWNLOAD, null, ActiveFile.Priority.HIGH, actionName, remote.getMAC());
    }

    /**
     * Starts the download and shows its progress dialog for that file.
     */
    public static void startDownload(ActiveFile file, BrowserInterface browserInterface, int actionName) {
        startOperation(file, browserInterface);
        browserInterface.setCurrentClickedActiveFile(file);
        browserInterface.showDownloadFileDialog(actionName);
    }
}
