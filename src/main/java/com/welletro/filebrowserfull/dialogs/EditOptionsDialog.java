/*
 * Offers rename and delete for the clicked file as a list dialog whose rows are string resource
 * ids, and forwards each choice to the browser interface.
 */
package com.welletro.filebrowserfull.dialogs;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.LogWrapper;

public class EditOptionsDialog extends ListDialog {

    private static final Integer[] items = {R.string.rename, R.string.delete};
    
    public EditOptionsDialog(BrowserInterface browserinterface)
    {
        super(browserinterface, items, R.string.edit_options);
    }

    @Override
    protected void prepareDialog()
    {
    }
    
    @Override
    protected void onResourceClicked(int resource)
    {
        // resource is the string id of the chosen row from items.
        switch(resource)
        {
            case R.string.rename:
                //rename file
                if(mBrowserIface.getCurrentClickedFiles() != null && mBrowserIface.getCurrentClickedFiles().size() > 0)
                {
                    // Rename opens only when at least one file is clicked; delete is forwarded
                    // without this check.
                    mBrowserIface.showRenameFileDialog();
                }
                break;
            case R.string.delete:
                //delete file
                mBrowserIface.showFileDeleteWarningDialog();
                break;
            default:
                LogWrapper.e("Unhandled id (" + resource + ") in EditOptionsDialog.");
                break;
        }
    }
}
