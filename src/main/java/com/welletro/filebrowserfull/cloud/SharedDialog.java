/*
 * Builds each dialog the shared-file screens show from one fragment, choosing a spinner, alert or
 * custom dialog by an int type kept in the arguments bundle. The static factories put the type,
 * plus the status code for HTTP errors, into the arguments; the two-argument factory also records
 * a fragment callback as the target fragment. Because onCreate, onCreateDialog and onCancel all
 * read the type from getArguments, a dialog re-created by the framework is rebuilt the same way.
 * Alert buttons go to onClick, which dismisses the fragment, and a cancelled download is passed on
 * to the callback.
 */
package com.welletro.filebrowserfull.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.dialogs.OpenFilePrompt;
import com.welletro.filebrowserfull.dialogs.SharedFileOptionsDialog;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;

public class SharedDialog extends DialogFragment implements DialogInterface.OnClickListener {
	
	/**
	 * _DOWNLOADING_FILE and FILE_NOT_READY call callback.getSelectedFile(), and _FILE_OPTIONS and
	 * _OPEN_SHARED_FILE hand the callback to their dialog, so these types need a factory that
	 * takes a SharedFileObserver.
	 */
	public static final int LOADING_URL = 0;
	public static final int UPLOADING = 2;
	public static final int _DOWNLOADING_FILE = -1;
	public static final int _OPEN_SHARED_FILE = -2;
	public static final int _FILE_OPTIONS = -3;
	public static final int HTTP_ERROR = 1;
	public static final int EXCEPTION_OCCURED = 3;
	public static final int AUTH_ERR = 4;
	public static final int FILE_NOT_FOUND = 5;
	public static final int SERVER_ERROR = 6;
	public static final int FILE_SIZE_LIMIT = 7;
	public static final int EXCEEDS_CLOUDBIN_QUOTA = 8;
	public static final int UNKNOWN_COMPANION = 9;
	public static final int UNKNOWN_HTTP_CODE = 10;
	public static final int FILE_NOT_READY = 11;

	private SharedFileObserver callback = null;
	private final int mType;

	/**
	 * Leaves the callback null, so use this factory only for types whose dialog does not touch the
	 * callback.
	 */
	public static SharedDialog newInstance(final int type) {
		SharedDialog frag = new SharedDialog(type, null);
		Bundle args = new Bundle();
		args.putInt("type", type);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // A dialog the framework has re-created gets its callback back from the target fragment.
	    if (callback == null && getTargetFragment() instanceof SharedFileObserver) {
	        callback = (SharedFileObserver) getTargetFragment();
	    }
	    int type = getArguments().getInt("type");
	    // Only UPLOADING and LOADING_URL drop the frame; every other type keeps STYLE_NORMAL, and
	    // theme 0 lets DialogFragment pick a theme from the style.
	    int style = DialogFragment.STYLE_NORMAL;
        int theme = 0;
        switch (type) {
            case SharedDialog.UPLOADING:
            case LOADING_URL:
                theme = 0;
                style = DialogFragment.STYLE_NO_FRAME;
                break;
        }
        setStyle(style, theme);
	}

	/**
	 * file transfer dialog with callback
	 * 
	 * required for downloads
	 * 
	 * @param type
	 * @param update
	 * @return
	 */
	public static SharedDialog newInstance(final int type, final SharedFileObserver update) {
	    SharedDialog frag = new SharedDialog(type, update);
	    // A callback that is not a Fragment is kept only in the field, so it is lost if the
	    // framework re-creates the dialog.
	    if (update instanceof Fragment) {
	        frag.setTargetFragment((Fragment) update, 0);
	    }
        Bundle args = new Bundle();
        args.putInt("type", type);
        frag.setArguments(args);
		return frag;
	}


	/**
	 * file transfer dialog with callback and HTTP Status Code
	 * 
	 * required for HTTP errors after performing downloads
	 * 
	 * @param type
	 * @param update
	 * @param httpStatusCode
	 */
    public static SharedDialog newInstance(final int type, final SharedFileObserver update,
			final int httpStatusCode) {
	    SharedDialog frag = new SharedDialog(type, update);
        Bundle args = new Bundle();
        args.putInt("type", type);
        // The status code is stored under "code", and only the UNKNOWN_HTTP_CODE case reads it
        // back.
        args.putInt("code", httpStatusCode);
        frag.setArguments(args);
        return frag;
    }

	/**
	 * For the framework, which re-creates a showing dialog from its arguments, and its callback
	 * from the target fragment.
	 */
	public SharedDialog() {
		this(0, null);
	}

	/**
	 * The callback is kept in this field; a fragment callback is also the target fragment.
	 */
	private SharedDialog(final int type, final SharedFileObserver callback) {
		super();
		this.callback = callback;
		this.mType = type;
	}

	/**
	 * Spinner dialogs can be cancelled with back but not by touching outside them, and a cancel
	 * reaches onCancel below.
	 */
	private ProgressDialog getProgressDialog(String msg) {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(msg);
		return progressDialog;
	}

	private AlertDialog.Builder getAlertBuilder(int title, int message) {
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setIcon(AppUtils.getIcon());
		ab.setTitle(title);
		ab.setMessage(message);
		// The OK button reports to this fragment's onClick, which dismisses the whole fragment.
		ab.setPositiveButton(R.string.ok, this);
		return ab;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog dialog = null;
	    int type = getArguments().getInt("type");
	    // getInt returns 0 when no code was stored, which is the case for every factory except the
	    // three-argument one.
	    Integer httpStatusCode = getArguments().getInt("code");
	    
		switch (type) {
            case _DOWNLOADING_FILE:
                
                // FIXME this needs to be handled outside of dialog system
                // i.e. active downloads panel with progress bar and cancel button
                String downloadingString = getActivity().getResources().getString(R.string.downloading_file);
                // Requires a callback, because the file name comes from its selected file.
                String filename = callback.getSelectedFile().getFileName();
                downloadingString = String.format(downloadingString, filename);
                dialog = getProgressDialog(downloadingString);
                break;
                
            case LOADING_URL:
                
                // FIXME show notification bar progress item as well
                String preparingString = this.getResources().getString(R.string.preparing);
                dialog = getProgressDialog(preparingString);
                break;
                
            case UPLOADING:
                
                String uploadingString = getActivity().getResources().getString(R.string.action_uploading);
                dialog = getProgressDialog(uploadingString);
                break;
            case _FILE_OPTIONS:
        		// The callback is null here if the one-argument factory was used; the custom
        		// dialog receives it as it is.
        		dialog = new SharedFileOptionsDialog(getActivity(), callback);
        		break;
            case _OPEN_SHARED_FILE:
                dialog = new OpenFilePrompt(getActivity(), callback);
                break;
        	case FILE_NOT_FOUND: {
        		dialog = getAlertBuilder(R.string.warning, R.string.file_not_found).create();
        		break;
        	}
        	case EXCEPTION_OCCURED: {
        		dialog = getAlertBuilder(R.string.error, R.string.err_http_exception).create();
        		break;
        	}
        	case AUTH_ERR: {
        		dialog = getAlertBuilder(R.string.error, R.string.err_auth).create();
        		break;
        	}
        	case SERVER_ERROR: {
        		dialog = getAlertBuilder(R.string.error, R.string.no_google_server).create();
        		break;
        	}
        	case FILE_SIZE_LIMIT: {
        		dialog = getAlertBuilder(R.string.warning, R.string.err_file_size_limit).create();
        		break;
        	}
        	case EXCEEDS_CLOUDBIN_QUOTA: {
        		dialog = getAlertBuilder(R.string.warning, R.string.err_exceeds_cloudbin_quota).create();
        		break;
        	}
        	case UNKNOWN_COMPANION: {
        		dialog = getAlertBuilder(R.string.warning, R.string.err_unknown_companion).create();
        		break;
        	}
        	case UNKNOWN_HTTP_CODE: {
        		AlertDialog.Builder builder = getAlertBuilder(R.string.error, R.string.err_unknown_http_code);
        		String msg = this.getResources().getString(R.string.err_unknown_http_code);
        		// Example: newInstance(UNKNOWN_HTTP_CODE, observer, 503) formats the
        		// err_unknown_http_code text with 503, replacing the message the builder set
        		// first.
        		msg = String.format(msg, httpStatusCode);
        		builder.setMessage(msg);
        		dialog = builder.create();
        		break;
        	}
        	case FILE_NOT_READY: {
        		AlertDialog.Builder builder = getAlertBuilder(R.string.warning, R.string.file_not_ready);
        		String msg = this.getResources().getString(R.string.file_not_ready);
        		msg = String.format(msg, callback.getSelectedFile().getFileName());
        		builder.setMessage(msg);
        		dialog = builder.create();
        		break;
        	}
        	// Any other type, including HTTP_ERROR, gets a dialog with only an icon and a title,
        	// with no message and no button.
        	default:
        		LogWrapper.w("Unhandled dialog type.");
        		dialog = new AlertDialog.Builder(getActivity()).setIcon(AppUtils.getIcon()).setTitle(R.string.download).create();
		}
		
		return dialog;
		
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		// Only a cancelled download is reported, through callback.onCancel; cancelling any other
		// type just closes the dialog.
		switch (getArguments().getInt("type")) {
			case _DOWNLOADING_FILE: {
				LogWrapper.e("Download was canceled.");
				callback.onCancel();
				dialog.dismiss();
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	public void onClick(final DialogInterface dlg, final int which) {
		// Every button, known or not, reaches dismiss(), so each click closes the dialog; the
		// switch only logs buttons it does not know.
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE: {
				break;
			}
			case DialogInterface.BUTTON_POSITIVE: {
				break;
			}
			default: {
				LogWrapper.w("Unhandled button: " + which);
			}
		}

		dismiss();
	}

}
