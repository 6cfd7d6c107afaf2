/*
 * Renames the first of the browser's currently clicked files, either on this device or on a remote
 * device. prepare fills the dialog with the current name, selected for editing, under a title
 * chosen by whether the entry is a folder. On Rename, a local entry is renamed on disk with
 * File.renameTo and its folder's listing is refreshed. A remote entry is marked pending and a
 * rename request is sent over XMPP. After an empty name or a failed local rename, a toast explains
 * why and a posted runnable shows the dialog again.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.keyboard.KeyboardUtils;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.io.File;

/**
 * Dialog for renaming a local or remote file.
 */
public class RenameFileDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private EditText input;
    private final BrowserInterface mBrowserInterface;
    private TextView oldfilename;

    /**
     * Construct a RenameFileDialog.
     *
     * @param browserInterface
     *            Application browser.
     */
    public RenameFileDialog(BrowserInterface browserInterface) {
        super(browserInterface.getActivity());
        mBrowserInterface = browserInterface;
        LayoutInflater inflater = LayoutInflater.from(mBrowserInterface.getActivity());
        View v = inflater.inflate(R.layout.renamefiledialog, null);
        setView(v);
        input = (EditText) v.findViewById(R.id.new_file_name_id);
        oldfilename = (TextView) v.findViewById(R.id.old_file_name_id);

        String rename = getContext().getResources().getString(R.string.rename);
        String cancel = getContext().getResources().getString(R.string.cancel);
        setButton(DialogInterface.BUTTON_POSITIVE, rename, this);
        setButton(DialogInterface.BUTTON_NEGATIVE, cancel, this);
        // prepare runs in the constructor, so the dialog already shows the clicked file; it is
        // public and can be run again before a later show.
        prepare();
    }

    public void prepare() {
        // Expects at least one clicked file; only the first is renamed.
        JSONFile mFile = mBrowserInterface.getCurrentClickedFiles().get(0);
        String fileType;
        // File type 3 is a folder
        if (mFile.getFT() == 3) {
            fileType = mBrowserInterface.getActivity().getResources().getText(R.string.folder_semicolon).toString();
            this.setTitle(R.string.rename_folder);
        } else {
            fileType = mBrowserInterface.getActivity().getResources().getText(R.string.file_semicolon).toString();
            this.setTitle(R.string.rename_file);
        }
        oldfilename.setText(fileType + " " + IOUtils.filename(mFile.getFullPath()));
        input.setText(IOUtils.filename(mFile.getFullPath()));
        // The input starts with the old name fully selected and focused, so typing replaces it.
        input.selectAll();
        input.requestFocus();
        KeyboardUtils.requestSoftKeyboardFromDialog(this);
    }

    /**
     * Shows this dialog again after an invalid name or a failed rename.
     */
    private final Runnable showWithWarning = new Runnable() {

        // Posted rather than called directly, so it runs after the click handling has finished,
        // including the dismiss at the end of onClick and the dialog's own dismissal on a button
        // press.
        public void run() {
            RenameFileDialog.this.show();
        }
    };

    /** True when the folder of src holds another entry named exactly as dst. */
    private static boolean isOtherEntry(File src, File dst) {
        // An exactly unchanged name cannot clash with another entry.
        if (src.getName().equals(dst.getName())) {
            return false;
        }
        // Lists the folder and compares names exactly. On a case-insensitive file system, renaming
        // Report.txt to report.txt finds only Report.txt and returns false, while a folder holding
        // both names returns true.
        String[] names = new File(src.getParent()).list();
        if (names == null) {
            // When the folder cannot be listed, it falls back to asking whether dst exists.
            return dst.exists();
        }
        for (String name : names) {
            if (name.equals(dst.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handle onClick button events.
     *
     * @param dialog
     *            The interface that owns the dialog we are showing.
     */
    public void onClick(DialogInterface dialog, int which) {
        input.clearFocus();
        JSONFile mFile = mBrowserInterface.getCurrentClickedFiles().get(0);
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // A clicked file with no uri sends the user to the connections view instead of
            // renaming.
            if (mBrowserInterface.getCurrentClickedFiles().get(0).getUri() == null) {
                mBrowserInterface.showConnections();
            } else {
                if (mBrowserInterface.getCurrentClickedFiles().get(0).getUri().equals("local")) {
                    String oldName = mFile.getFN();
                    // Surrounding spaces are trimmed, so a name of only spaces counts as empty
                    // below.
                    String newName = input.getText().toString().trim();

                    if (StringUtils.isEmptyOrNull(newName)) {
                        if (mFile.getFT() == 3) {
                            Toast.makeText(mBrowserInterface.getActivity(), R.string.invalid_folder_name,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mBrowserInterface.getActivity(), R.string.invalid_file_name,
                                    Toast.LENGTH_LONG).show();
                        }
                        mBrowserInterface.getBrowserHandler().post(showWithWarning);
                        return;
                    }
                    File src = new File(mFile.getFullPath());
                    String pathSeparator = IOUtils.detectFileSeperatorType(src.getAbsolutePath());
                    // The new path keeps the old folder and uses the separator detected from the
                    // source path.
                    File dst = new File(src.getParent() + pathSeparator + newName);

                    LogWrapper.i("Src path: " + src.getAbsolutePath());
                    LogWrapper.i("Dst path: " + dst.getAbsolutePath());

                    // A rename that only changes the case is attempted directly, since dst may already resolve to src,
                    // unless the folder holds another entry with exactly the new name
                    if (src.getAbsolutePath().toLowerCase().equals(dst.getAbsolutePath().toLowerCase())
                            && !isOtherEntry(src, dst) && src.renameTo(dst)) {
                        LogWrapper.v("Successfully 1 renamed file from " + oldName + " to " + newName);
                        mBrowserInterface.showLocalFileSystem(new File(dst.getParent()));
                        break;
                    }
                    // Any other rename runs only when nothing exists at dst, so an existing entry
                    // is not renamed over here.
                    if (!dst.exists() && src.renameTo(dst)) {
                        LogWrapper.v("Successfully 2 renamed file from " + oldName + " to " + newName);
                        mBrowserInterface.showLocalFileSystem(new File(dst.getParent()));
                        break;
                    }
                    // Reached when both attempts failed; the toast tells an existing name apart
                    // from other failures, with folder or file wording.
                    LogWrapper.e("Failed to rename " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
                    if (mFile.getFT() == 3) {
                        if (dst.exists()) {
                            Toast.makeText(mBrowserInterface.getActivity(), R.string.folder_already_exists,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mBrowserInterface.getActivity(), R.string.rename_folder_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (dst.exists()) {
                            Toast.makeText(mBrowserInterface.getActivity(), R.string.file_already_exists,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mBrowserInterface.getActivity(), R.string.rename_file_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    // Unlike the empty-name case, this path goes on to the dismiss below, and the
                    // posted runnable then shows the dialog again with the typed name still in the
                    // input.
                    mBrowserInterface.getBrowserHandler().post(showWithWarning);
                } else {
                    // The remote rename is only requested here: the file is marked with a pending
                    // rename and its new name before the request is sent.
                    mFile.setPendingOp(JSONFile.PendingOp.RENAME);
                    String newName = input.getText().toString();
                    LogWrapper.v("Old file name:" + mFile.getFullPath());
                    LogWrapper.v("New file name:" + newName);
                    mFile.setRenamed(newName);
                    XmppMessages.sendRename(mFile.getUri(), mFile.getFullPath(), newName);
                }
            }
            break;
        default:
            break;
        }

        // Reached on every path except an empty local name; the keyboard is closed both from the
        // input and from the dialog before dismissing.
        KeyboardUtils.closeSoftKeyboard(getContext(), input);
        KeyboardUtils.closeSoftKeyboardFromDialog(this);
        dismiss();
    }
}
