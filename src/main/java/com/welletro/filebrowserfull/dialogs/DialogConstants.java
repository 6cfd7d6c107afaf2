/*
 * Collects integer ids for dialogs and menus, grouped by screen, plus connection-type codes and
 * the labels they line up with. The same value can appear under different names, for example 0 for
 * VIEW_CONNECTION, CONNECTION_PROGRESS_DIALOG and RDP_CONNECTION_FREE. A value therefore only
 * identifies a dialog within the code that uses it.
 */
package com.welletro.filebrowserfull.dialogs;

public interface DialogConstants
{    
    //region Connection Screen
    int VIEW_CONNECTION = 0;
    int EDIT_FILE_MENU = 1026;
    int TRANSFER_FILE_MENU = 1027;
    int TOP_RIGHT_MENU = 1028;
    int UPLOAD_MENU = 1029;
    int SHARE_FILE_MENU = 1025;
   
    //endregion
    
    //region Browser Screen
    int FILE_PICK_AND_RETURN = 1023;
    int SHOW_FILES_MENU = 1022;
    int OPEN_DOWNLOADED_FILE = 1014;
    int FILE_DOWNLOADING_DIALOG = 1013;
    int ADD_DIRECTORY = 1030;
    int NO_UPLOAD_LOCATION = 1034;
    int UPDATE_COMPANION_DIALOG = 1033;
    int CONNECTION_ERROR_DIALOG = 1032;
    int FILE_STATUS_DILAOG = 1031;
    int RENAME_FILE_DIALOG = 1021;
    int DELETEFILEWARNING = 1035;
    int FILE_DOWNLOAD_ERR = 1036;
    int TELL_A_FRIEND = 1037;
    int UPGRADE_PREMIUM_SERVICES = 1038;
    int CONNECTION_GONE_OFFLINE = 1039;
    int FILE_OPERATION_FAILED = 1040;
    int VIDEO_PROGRESS_DIALOG = 1041;
    int VIDEO_FAILED_DIALOG = 1042;
    int OUT_OF_MEMORY_DIALOG = 1051;
    int SHARED_FILE_OPTIONS = 1043;
    int SHARED_FILE_DOWNLOAD = 1044;
    int OPEN_SHARED_FILE = 1045;
    int SHOW_CONNECTION_CONTEXT_MENU = 1046;
    int FILE_TOO_BIG_DIALOG = 1047;
    int FILE_TOO_BIG_SHARE_DIALOG = 1048;
    int SUBSCRIPTION_SUPPORTED_SOON = 1049; // Subscriptions not yet supported.
    int ADD_NEW_FOLDER_TO_COMPANION = 1050; // Add new folder to companion
    int PRINTER_DIALOG = 1016;
    // endregion
    
    // region Connection Dialogs
    int DOMAIN_ERROR_DIALOG = 1;
    int DESKTOP_ERROR_DIALOG = 2;
    int HOST_ERROR_DIALOG = 3;
    int OTHER_ERROR_DIALOG = 4;
    int CERTIFICATE_ACCEPT_DIALOG = 11;
    int NLA_CONNECTED_DIALOG = 13;
    int INVALID_CONNECTION_OR_DOMAIN = 12;
    int LVL_UNLICENSED_APP_DIALOG = 14;
    int BAD_FILE = 15;
    int SHOW_CREDS = 16;
    int VIEW_PASSWORD_PROMPT_DIALOG = 17;
    int APP_ALREADY_RUNNING = 19;
    int TUNNEL_ERROR_DIALOG = 20;
    int RESTART_VIEW_LOGIN = 24;
    int ALL_READY_HAVE_RUNNING_SESSION = 25;
    int MISSING_SERVER_DATA = 28;
    int CUSTOM_MESSAGE_DIALOG = 32;
    int CONNECTION_PROGRESS_DIALOG = 0;
    int STATIC_MESSAGE_DIALOG = 37;
    int STATIC_PROGRESS_DIALOG = 44;
    //endregion
    
    
    //region Billing Dialogs
    int CANNOT_CONNECT_BILLING = 2000;
    int INITIALIZING_NEW_USER = 2001;
    int SOFTBANK_LICENSE_EXPIRED = 1818;
    
    // endregion Billing Dialogs
    
    //region SERVER_ERRORS
    int SSL_INVALID_CERT = -10;
    /**
     * SSL_INVALID_CERT and NO_NETWORK are negative, while every other value here is zero or above,
     * so these two never match a dialog id.
     */
    int SSL_CERT_DIALOG = 8;
    int NO_NETWORK = -7;
    
    /**
     * RDP_CONNECTION_FREE and VNC_CONNECTION_FREE match positions in connectionTypesFree (0 is
     * "RDP", 1 is "VNC"). RDP_CONNECTION and VNC_CONNECTION match connectionTypes, whose extra
     * first entry shifts them to 1 for "RDP" and 2 for "VNC".
     */
    int RDP_CONNECTION_FREE = 0;
    int RDP_CONNECTION = 1;
    int VNC_CONNECTION_FREE = 1;
    int VNC_CONNECTION = 2;
    int RSA_PROMPT_DIALOG = 70;
    int RSA_PROGRESS_DIALOG = 71;
    int RSA_ERROR_DIALOG = 72;
    int RSA_NEXTTOKEN_DIALOG = 73;
    int MANUAL_CONNECTION_PROMPT = 38;
    /**
     * Labels for a connection-type picker; the full list has one more leading entry than the free
     * list.
     */
    final CharSequence connectionTypes[] = new CharSequence[] {"VMware View","RDP", "VNC"};
    final CharSequence connectionTypesFree[] = new CharSequence[] {"RDP", "VNC"};
    //endregion
    
}
