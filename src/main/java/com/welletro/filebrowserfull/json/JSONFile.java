/*
 * Holds one file-browser entry, either decoded from a JSON object or built from plain values,
 * together with the listing header it came from and the device address it belongs to. The JSON
 * constructor reads each short key on its own, so a missing key leaves only that field at its
 * default instead of failing the whole entry. getFullPath joins the header's base folder and the
 * entry's TG value with a detected separator, and getParentPath and toString build on it.
 * pendingOp, renamed and checked are mutable state that callers set and read later.
 */
package com.welletro.filebrowserfull.json;

import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFile {

	/**
	 * Kinds of operation that can be queued on an entry through pendingOp.
	 */
	public enum PendingOp {
		NONE, DELETE, RENAME;
	}

	public PendingOp pendingOp = PendingOp.NONE;

	/**
	 * Values kept in type, set through the constructors or setType.
	 */
	public static final int FOR_FILE_BROWSER = 0;
    public static final int FOR_SEARCH = 1;

    /**
     * Special II values: hasIcon counts only positive indices as icons, and isNewFolderItem
     * matches ADD_NEW_FOLDER_COMPANION.
     */
    public static final int ADD_NEW_FOLDER_COMPANION = -2;
    public static final int NO_ICON = -1;
	/**
	 * Characters removed by stripInvalidChars, with one replaceAll pass for each.
	 */
	private static final char[] ILLEGAL_CHARACTERS = { '/', '\n', '\r', '\t',
			'\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };

	/**
	 * New name set through setRenamed; both constructors clear it to null.
	 */
	public String renamed = null;

	/**
	 * Selection flag, false after either constructor.
	 */
	boolean checked = false;

	private int type;

	private int FL;
	private int FT; // file type
	private int FA;
	private int CI;
	private int II; // icon index
	private int DL;
	private int TL;
	private String TG;
	private String FN; // file name if available
	private String DT; // date/time for file --> MM/dd/yyyy hh:mm aa
	private long FS; // file size
	private Date date;

	private JSONFileBrowserHeader header;
	private String macAddress;

	/**
	 * Builds an entry from known values. The header is created here from en, bfl, bf, st and the
	 * search folder and term. DT stays null even when date is given.
	 */
	public JSONFile(int FL, int FT, int FA, int CI, int II, int DL, int TL,
            String TG, String FN, Date date, long FS, int en, int bfl, String bf,
			int st, int type, String searchFolder, String searchTerm, String macAddress) {
		pendingOp = PendingOp.NONE;
		renamed = null;

		this.type = type;
		this.FL = FL;
		this.FT = FT;
		this.FA = FA;
		this.CI = CI;
		this.II = II;
		this.DL = DL;

		this.TL = TL;
		this.TG = TG;
		this.FN = FN;
		this.date = date;
		this.FS = FS;
        this.header = new JSONFileBrowserHeader(en, bfl, bf, st, searchFolder, searchTerm);
		this.macAddress = macAddress;
		checked = false;
	}

	public String getMAC() {
		return this.macAddress;
	}

	/**
	 * Returns "local" for a local entry; otherwise it asks the AutoDiscovery presence map for the
	 * URI registered under the MAC address.
	 */
	public String getUri(){
		if(this.macAddress.equals("local"))
			return "local";
		return AutoDiscovery.getPresenceMap().getURI(macAddress);
	}

	/**
	 * Decodes one entry. The header reference is stored as given, so entries decoded with the same
	 * header object share it.
	 */
	public JSONFile(JSONObject fileOrFolder, JSONFileBrowserHeader header,
			int type, String macAddress) {
		this.header = header;

		pendingOp = PendingOp.NONE;
		this.type = type;
		this.macAddress = macAddress;
		renamed = null;

		// Each key sits in its own try, so a missing or mistyped key only leaves that field at 0
		// or null.
		try {
			FL = fileOrFolder.getInt("FL");
		} catch (JSONException e) {}
		try {
			FT = fileOrFolder.getInt("FT");
		} catch (JSONException e) {}
		try {
			FA = fileOrFolder.getInt("FA");
		} catch (JSONException e) {}
		try {
			CI = fileOrFolder.getInt("CI");
		} catch (JSONException e) {}
		try {
			II = fileOrFolder.getInt("II");
		} catch (JSONException e) {}
		try {
			DL = fileOrFolder.getInt("DL");
		} catch (JSONException e) {}
		try {
			TL = fileOrFolder.getInt("TL");
		} catch (JSONException e) {}
		try {
			TG = fileOrFolder.getString("TG");
		} catch (JSONException e) {}
		try {
			FN = fileOrFolder.getString("FN");
		} catch (JSONException e) {}
		// DT must match MM/dd/yyyy hh:mm aa in the US locale; a missing or unparsable value clears
		// both DT and date.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);
			DT = fileOrFolder.getString("DT");
			if (DT != null)
				date = sdf.parse(DT);
		} catch (Exception e) {
			date = null;
			DT = null;
		}
		// A missing size reads as 0.
		try {
			FS = fileOrFolder.getLong("FS");
		} catch (JSONException e) {
			FS = 0;
        }

		checked = false;
	}


    /**
     * Builds the path as the base folder, then a separator unless the base already ends with one,
     * then TG. With a detected separator of "/", BF "/home" and TG "docs" give "/home/docs", and
     * BF "/home/" gives the same result. An empty BF with TG "docs" yields "docs".
     */
    public String getFullPath() {
        String remoteSeperator = "";

        // The separator comes from the base folder when it has one, and only otherwise from TG; it
        // stays empty if neither gives one.
        if((getHeader() != null) && (getHeader().getBf() !=null) && !getHeader().getBf().equals("")) {
            remoteSeperator = IOUtils.detectFileSeperatorType(getHeader().getBf());
        }

        if((getTG() != null) && remoteSeperator.equals("")) {
            remoteSeperator = IOUtils.detectFileSeperatorType(getTG());
        }

        String remotepath = "";
        String remoteroot = getHeader().getBf();
        String remotelastClickedPath = getTG();

        if((remoteroot != null) && !remoteroot.equals("")) {
            remotepath += remoteroot;
            if(!remotepath.endsWith(remoteSeperator)) {
                remotepath += remoteSeperator;
            }
        }

        if(StringUtils.isEmptyOrNull(remoteroot) && remotelastClickedPath != null && StringUtils.isEmptyOrNull(remotelastClickedPath)) {
            remotelastClickedPath = remoteSeperator + remotelastClickedPath;
        }

        if((remotelastClickedPath != null) && !remotelastClickedPath.equals("")) {
            remotepath += remotelastClickedPath;
        }

        return remotepath;
    }

	/**
	 * Strips the file name so it contains only valid characters.
	 */
	public static String stripInvalidChars(String name) {
		for (char each : ILLEGAL_CHARACTERS) {
			String escaped = "" + each;
			// Each character is passed to replaceAll as a regex, so ?, *, \ and | are escaped first;
			// e.g. "a?b:c*d" becomes "abcd".
			if (escaped.equals("?"))
				escaped = "\\?";
			else if (escaped.equals("*"))
				escaped = "\\*";
			else if (escaped.equals("\\"))
				escaped = "\\\\";
			else if (escaped.equals("|"))
				escaped = "\\|";
			name = name.replaceAll(escaped, "");
		}
		return name;
	}

	public JSONFileBrowserHeader getHeader() {
		return header;
	}

	/**
	 * Used for logging; it calls getUri, so non-local entries go through the presence map.
	 */
	public String toString() {
		return "Full path: " + getFullPath() + " FT: " + getFT() + " uri=" + getUri();
	}

	public int getFL() {
		return FL;
	}

	public void setFL(int fL) {
		FL = fL;
	}

	public int getFT() {
		return FT;
	}

	/**
	 * FT codes read here: 3 is a folder, 2 a raw file, and 1 an entry marking that more data
	 * follows.
	 */
	public boolean isFolder() {
		return FT == 3;
	}

	public boolean isRawFile() {
		return FT == 2;
	}

	public boolean hasMoreData() {
		return FT == 1;
	}

	public void setFT(int fT) {
		FT = fT;
	}

	public int getFA() {
		return FA;
	}

	public void setFA(int fA) {
		FA = fA;
	}

	public int getCI() {
		return CI;
	}

	public void setCI(int cI) {
		CI = cI;
	}

	public int getII() {
		return II;
	}

	public void setII(int iI) {
		II = iI;
	}

	public int getDL() {
		return DL;
	}

	public void setDL(int dL) {
		DL = dL;
	}

	public int getTL() {
		return TL;
	}

	public void setTL(int tL) {
		TL = tL;
	}

	public String getTG() {
		return TG;
	}

	public void setTG(String tG) {
		TG = tG;
	}

	public String getDT() {
		return DT;
	}

	public void setDT(String dT) {
		DT = dT;
	}

	public String getFN() {
		return FN;
	}

	public void setFN(String fN) {
		FN = fN;
	}

	public long getFS() {
		return FS;
	}

	public void setFS(long fS) {
		FS = fS;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public PendingOp getPendingOp() {
		return pendingOp;
	}

	public void setPendingOp(PendingOp pendingOp) {
		this.pendingOp = pendingOp;
	}

	public String getRenamed() {
		return renamed;
	}

	public void setRenamed(String renamed) {
		this.renamed = renamed;
	}

    /**
     * Returns true if there is a header and its base folder is empty.
     */
    public boolean isRootFolder() {
        return (getHeader() != null) && (StringUtils.isEmptyOrNull(getHeader().getBf()));
    }

    /**
     * Returns the parent path if this is a folder, otherwise the full path.
     */
    public String getParentPath() {
        // For a folder the parent is taken with java.io.File from getFullPath, so "/home/docs"
        // gives "/home"; File.getParent returns null when the path has no parent part.
        String ret = "";
        if(isFolder()) {
            File file = new File(getFullPath());
            LogWrapper.w("The file path: " + file.getAbsolutePath());
            LogWrapper.w("The parent   : " + file.getParent());
            ret = file.getParent();
        } else {
            ret = getFullPath();
        }

        return ret;
    }

    /**
     * Returns true if its an add new folder companion item
     */
    public boolean isNewFolderItem() {
        return (II == ADD_NEW_FOLDER_COMPANION);
    }

    /**
     * Only positive indices count, so index 0 is also treated as no icon, alongside the two
     * negative markers.
     */
    public boolean hasIcon() {
        return II > 0; // -1 no icon, and -2 new folder companion
    }
}
