/*
 * Asks the user to confirm deleting the clicked file and, on Yes, deletes according to the first
 * clicked file's URI. No URI shows the connections view, and "local" deletes every clicked file
 * from disk and reopens their parent folder. Any other URI marks the first file as pending delete
 * and sends a delete message for its path to that URI. prepare reads the same clicked-file list,
 * so calling it refreshes the message for the current selection.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Dialog that prompts a user if they really want to delete the selected file  
 *
 */
public class DeleteFileWarningDialog extends AlertDialog
{
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
			case AlertDialog.BUTTON_NEGATIVE:
			{
				break;
			}
			case AlertDialog.BUTTON_POSITIVE:
			{
				// A null or empty selection falls through to dismiss with nothing deleted.
				if(mBrowserIface.getCurrentClickedFiles() != null && mBrowserIface.getCurrentClickedFiles().size() > 0)
				{
					if (mBrowserIface.getCurrentClickedFiles().get(0).getUri() == null)
					{
						mBrowserIface.showConnections();
					}
					else if(mBrowserIface.getCurrentClickedFiles().get(0).getUri().equals("local"))
					{
						handleLocalDelete(mBrowserIface.getCurrentClickedFiles());
					}
					else
					{
						List<String> f= new ArrayList<String>();
						// In the remote branch only the first clicked file is marked and sent; its
						// path list holds one entry.
						mBrowserIface.getCurrentClickedFiles().get(0).setPendingOp(JSONFile.PendingOp.DELETE);
						f.add(mBrowserIface.getCurrentClickedFiles().get(0).getFullPath());
						XmppMessages.sendFileDelete(mBrowserIface.getCurrentClickedFiles().get(0).getUri(), f);
						
					}
				}
				break;
			}
			default:
			{
				LogWrapper.e("Unhandled dialog action in DeleteFileWarningDialog.");
				break;
			}
			}
			dialog.dismiss();
		}
	};
	
	private BrowserInterface mBrowserIface;
	private final Context mContext;
	
	public DeleteFileWarningDialog(final BrowserInterface bIface)
	{
		super(bIface.getActivity());
		mBrowserIface = bIface;
		mContext = bIface.getBrowserActivityContext();
		setIcon(AppUtils.getIcon());
		setTitle(R.string.warning);
		setCancelable(true);
		String yes = mContext.getResources().getString(R.string.yes);
		String no = mContext.getResources().getString(R.string.no);
		setButton(AlertDialog.BUTTON_POSITIVE, yes, listener);
		setButton(AlertDialog.BUTTON_NEGATIVE, no, listener);
		prepare();
	}	
	
	public void prepare()
	{
		if(mBrowserIface.getCurrentClickedFiles() != null && mBrowserIface.getCurrentClickedFiles().size() > 0)
		{
		    // With no clicked files the message is left unset. Example: a file named report.txt
		    // gives the about_to_delete text followed by " report.txt?".
		    setMessage(mBrowserIface.getActivity().getResources().getText(R.string.about_to_delete) + " " + mBrowserIface.getCurrentClickedFiles().get(0).getFN() + "?");
		}
	}
	
    /**
     * Deletes each file or directory through IOUtils.deleteDirectory and then shows the folder
     * that holds the last one; an empty list deletes nothing and changes no view.
     */
    private void handleLocalDelete(List<JSONFile> files)
    {
        JSONFile last_seen = null;
        for(JSONFile temp : files)
        {
            last_seen = temp;
            LogWrapper.w("Deleting file: " + temp);
            IOUtils.deleteDirectory(new File(temp.getFullPath()));
        }
        if(last_seen != null)
        {
            String parent = IOUtils.getFilePath(last_seen.getFullPath());
            LogWrapper.i("Parent file path: " + parent);
            mBrowserIface.showLocalFileSystem(new File(parent));
        }
    }
}
