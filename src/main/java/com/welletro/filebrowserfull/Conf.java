/*
 * Holds the app's build-wide settings and shared keys as static members. Final constants fix build
 * choices such as market, app and ad type, logging flags and product ids, and they name intent
 * extras and request and result codes. Non-final statics such as ANDROID_DEVICE_TYPE, SDK_LEVEL,
 * the data folders and the connection fields are process-wide state that other code sets and reads
 * at run time. For example, the VNC edit screen reads ANDROID_DEVICE_TYPE to choose between the
 * phone layout and the dialog-themed tablet layout.
 */
package com.welletro.filebrowserfull;

import com.welletro.filebrowserfull.helper.ConnectionFromFile;
import com.welletro.filebrowserfull.helper.RdpTypeConnection;

import java.io.File;

public final class Conf {

	/**
	 * Has no initializer, so it stays null until other code assigns it; readers must not assume it
	 * is set.
	 */
	public static File APP_ROOT_FOLDER;

	public static File APP_DATA_FOLDER = null;

	/**
	 * Market ids run from 0 to 5, and APP_MARKET below picks one of them at build time, here
	 * MARKET_ANDROID.
	 */
	public static final int MARKET_ANDROID = 0;

	public static final int MARKET_VCAST = 1;

	public static final int MARKET_MARKETS = 2;

	public static final int MARKET_CISCO = 3;

	public static final int MARKET_MOBIROO = 4;

	public static final int MARKET_TEST = 5;

	public static final int VIDEO_BOOST_OFF = 0;

	public static final int VIDEO_BOOST_ON = 1;

	/**
	 * Numbered 2 and 3 so as not to clash with APP_FREE and APP_FULL, which share this value
	 * space; APP_TYPE is fixed to APP_FULL.
	 */
	public static final int APP_TEST = 2;

	public static final int APP_ENTERPRISE = 3;

	public static final int APP_MARKET = MARKET_ANDROID;

	public static final int APP_FREE = 0;

	public static final int APP_FULL = 1;

	public static final int APP_TYPE = APP_FULL;

	/**
	 * Ad provider ids use a different numbering from the market ids. VCAST is 1 in both, but CISCO
	 * is 3 as a market and 4 as an ad type, so the two sets cannot be swapped for one another.
	 */
	public static final int ADV_TEST = 2;

	public static final int ADV_VCAST = 1;

	public static final int ADV_ANDROID = 0;

	public static final int ADV_MARKETS = 3;

	public static final int ADV_CISCO = 4;

	public static final int ADV_MOBIROO = 5;

	public static final int ADV_TYPE = ADV_ANDROID;

	/**
	 * Values for ANDROID_DEVICE_TYPE.
	 */
	public static final int ANDROID_TABLET = 0;

	public static final int ANDROID_PHONE = 1;

	public static final String ZSTR = "";

	public static final Partner PARTNER = Partner.NONE;
	
	/**
	 * Each log level flag is a compile-time false constant, so branches guarded by these flags can
	 * be dropped by the compiler.
	 */
	public static final boolean LOG_DEBUG_ENABLED = false;

	public static final boolean LOG_INFO_ENABLED = false;

	public static final boolean LOG_WARNING_ENABLED = false;

	public static final boolean LOG_VERBOSE_ENABLED = false;

	public static final boolean LOG_ERROR_ENABLED = false;

	public static final int PRODUCT_ID = 4;

	public static final String WYSE_LIB = "wyse";

	/**
	 * Intent extra keys carry the package name as a prefix. The VNC edit screen treats a missing
	 * or empty CLOUD_ID as create mode and retitles itself when EDIT_MODE is present.
	 */
	public static final String CLOUD_TYPE = "com.welletro.filebrowserfull.cloud.type";

	public static final String CLOUD_IS_AUTO = "com.welletro.filebrowserfull.cloud.automatic";

	public static final String CLOUD_FILE = "com.welletro.filebrowserfull.cloud.file";

	public static final String CLOUD_ID = "com.welletro.filebrowserfull.cloud.id";

	public static final String EDIT_MODE = "com.welletro.filebrowserfull.cloud.edit";

	public static final String URL = "com.welletro.filebrowserfull.url";

	public static final String URL_RDP = "com.welletro.filebrowserfull.url.rdp";

	public static final String URL_VNC = "com.welletro.filebrowserfull.url.vnc";

	public static final String VIEW_FLAG = "com.welletro.filebrowserfull.view.flag";

	/**
	 * These keys are not final, so unlike the constants above they can be reassigned at run time.
	 */
	public static String JINGE_REMOTE_MACHINE_URI = "JINGE_REMOTE_MACHINE_URI";

	public static String FILE_TO_START = "file_to_start";

	public static String JINGLE_MESSAGE = "jingleMessage";

	public static String JINGLE_MESSAGE_TITLE = "jingleMessageTitle";

	public static String JINGLE_STOP_CODE = "JINGLE_STOP_CODE";

	public static final String CHANNEL = "VIRTUAL_CHANNEL";

	/**
	 * On/off settings below use 0 for off and 1 for on.
	 */
	public static final int NLA_OFF = 0;

	public static final int NLA_ON = 1;

	public static final int AETHER_VIRTUAL_CHANNEL_OFF = 0;

	public static final int AETHER_VIRTUAL_CHANNEL_ON = 1;

	/**
	 * Mutable current setting; it starts at 0, the same value as AETHER_VIRTUAL_CHANNEL_OFF.
	 */
	public static int AETHER_VIRTUAL_CHANNEL = 0;

	public static final int FILE_REDIRECTION_OFF = 0;

	public static final int FILE_REDIRECTION_ON = 1;

	public static boolean IS_SSL_ON = false;

	public static final int DONT_SHOW_FEATURES_PROMPT = 1;

	public static final int SHOW_FEATURES_PROMPT = 0;

	public static final boolean IS_PREMIUM = false;

	public static final boolean FUN_KEYBOARD = false;

	public static boolean SHOW_TOUCH_POINTER = false;

	public static boolean STATUS_BAR_ENABLED = true;

	/**
	 * Request and result codes come in pairs, 8 with 9 and 10 with 11, so a caller can match a
	 * result to its request.
	 */
	public static final int PICK_AND_RETURN_REQUEST = 8;

	public static final int PICK_AND_RETURN_RESULT = 9;

	public static final int FOR_COPY_OR_PASTE_REQUEST = 10;

	public static final int FOR_COPY_OR_PASTE_RESULT = 11;

	public static String PICK_AND_RETURN = "pick_and_return";

	public static String PASTED_VALUE = "pasted_value";

	public static String MAC = "macaddress";

	public static String STATUS = "status";

	public static final int POCKETCLOUD_PRODUCT_ID = 3;

	public static final String TIME_SERVLET = "time";

	public static final String VERSION_SERVLET = "version/check/1";

	public static final String VIDEO_BOOST_PORT = "video_boost_rdp";

	public static final String VIDEO_BOOST_URI = "video_boost_uri";

	public static final String VIDEO_BOOST_FILE_PATH = "VIDEO_BOOST_FILE_PATH";

	public static final String VIDEO_BOOST_SOCKFD = "video_boost_sockfd";

	public static final String ACTIVITY_COMING_FROM = "activity_coming_from";

	public static final String START_POCKETCLOUD_WITH_REMOTE_FILE = "start_pocketcloud_remote_file";

	public static final String START_POCKETCLOUD_WITH_REMOTE_FILE_URI = "start_pocketcloud_remote_file_uri";

	public static final String URL_PC = "http://www.welletro.com/products/software/pocketcloud/android/";

	public static final String URL_PC_FAQ = "http://www.welletro.com/products/software/pocketcloud/android/faq/";

	public static final String URL_PC_SUPPORT_CENTER = "http://pocketcloudsupport.welletro.com/forums";

	public static final String URL_FB_SUPPORT_CENTER = "http://pocketcloudsupport.welletro.com/categories/20024716";

	public static final String URL_PC_FORUM = "http://community.welletro.com/forum/forumdisplay.php?9-Wyse-PocketCloud-for-Android";

	public static final String URL_PC_BUGS = " https://spreadsheets0.google.com/viewform?formkey=dC1UTkxWdm10NmVjWUU2QVFPU0hOeHc6MA";

	public static final String URL_WYSE = "http://www.welletro.com";

	public static final String FILE_BROWSER_RETUNED_FILES = "FILE_BROWSER_RETUNED_FILES";

	public static final String URL_UPLOAD_STATS = "https://wysestats.appengine.com/android/stats";

	/**
	 * Defaults to phone. Code that detects a tablet must set it before a screen reads it in
	 * onCreate, or the phone layout is used.
	 */
	public static int ANDROID_DEVICE_TYPE = ANDROID_PHONE;

	/**
	 * Stays 0 until other code stores the real level.
	 */
	public static int SDK_LEVEL = 0;

	public static final String LICENSING_SERVLET = "license";

	/**
	 * Minimum versions are dotted strings, so they must be compared part by part as numbers. Plain
	 * string order would put "2.10.0" below "2.2.22".
	 */
	public static final String WINDOWS_COMPANION_MIN_VERSION = "2.2.22";

	public static final String MAC_COMPANION_MIN_VERSION = "2.0.14";

	public static final String LICENSING_ADDRESS = "https://pocketcloudmanagment.appspot.com/";

	public static final String POCKETCLOUDPARTNER = "pocketcloudpartner";

	public static final int RATE_APP_COUNT = 10;

	/**
	 * Result codes for the license-agreement prompt, with the intent key that carries them below.
	 */
	public static final int EULA_RESULT_DECLINE = 5;

	public static final int EULA_RESULT_ACCEPT = 6;

	public static final String EULA_RESULT_INTENT_KEY = "eula_result_intent_key";

	public static final int EULA_RESULT = 5;

	public static final int FILE_BROWSER_PRODUCT_ID = 4;

	public static final int MAX_SUBMITS = 10;

	public static final String POCKETCLOUD_DOWNLOAD_FOLDER = "/.PocketCloud";

	/**
	 * Shared mutable objects that are null until assigned, so every reader must handle null.
	 */
	public static ConnectionFromFile Connection;

	public static RdpTypeConnection launchFromClickSearch;

	public static final int WIN_KEY_ROWS = 3;

	public static String URI = "uri";

	public static boolean LOW_MEMORY = false;

	public static final boolean BILLING_ENABLED = true;

	public static final boolean VIDEO_STREAMING_ENABLED = false;

	public static final int REQUEST_MOBIROO = 241;
	
	public static final int WYSE_BROWSER_ON = 1;
	
	public static final int WYSE_BROWSER_OFF = 0;
	
	/**
	 * Package names of related builds, grouped by distribution channel.
	 */
	public static String[] packageList = {
		// Android market versions
        "com.welletro.pocketcloudfull",
        "com.welletro.pocketcloudfree",
        "com.welletro.pocketcloudenterprise",
		
		// VCAST and technology partner versions
		"com.welletro.pocketcloudcius",
	    "com.welletro.pocketcloudvcastfree",
        "com.welletro.pocketcloudvcastfull",
        
        // Other market versions
        "com.welletro.pocketcloud.marketsfree",
        "com.welletro.pocketcloud.wmarketsfull",
        
        // OEM partner versions
        "com.welletro.pocketcloudmobiroofull"

   	 };

    /**
     * File-state codes 1 to 4; they are not final.
     */
    public static int FILE = 1;
    public static int FILEDIRECTORY = 2;
    public static int FILEDOESNOTEXIT = 3;
    public static int FILEHIDDEN = 4;

    /**
     * Sign-in states in order: signed out (0), signing in (1), signed in (2).
     */
    public static int CONNECT_ME_LOGIN_SIGNEDOUT = 0;
    public static int CONNECT_ME_LOGIN_SIGNINGIN = 1;
    public static int CONNECT_ME_LOGIN_SIGNEDIN = 2;

    /**
     * Sort options 0 to 3.
     */
    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_DATE = 1;
    public static final int SORT_BY_SIZE = 2;
    public static final int SORT_BY_FROM = 3;
   
	public static final int IS_SEARCH_ON = 0;

	public static final int SEARCH_OFF = 0;
	public static final int SEARCH_ON = 1;
	
	/**
	 * Null means no global search term has been set.
	 */
	public static String GLOBAL_SEARCH_TERM = null;
	
}
