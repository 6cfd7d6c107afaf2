/*
 * Shows the name, icon and progress bar of the file currently being transferred, for downloads and
 * uploads, and lets the user cancel it. setUpFile stores the ActiveFile and fills the views.
 * updateFromNonUi posts updater to the browser handler, so other threads refresh the views through
 * that handler. Cancel, by button or back key, marks the file canceled, removes its local file and
 * queue entries, and lets the queue move on. handleCancel reads currentFile, so setUpFile must run
 * first.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.utils.AppUtils;

import java.io.File;
import java.text.NumberFormat;

/**
 * Downloading file progress dialog
 *
 */

public class FileDownloadProgressDialog extends AlertDialog
{
    private final BrowserInterface mbInterface;
    
    
    
    private final Context mContext;
    private View content;
    private TextView text;
    private ImageView icon;
    private ProgressBar pb;
    private TextView percentage;
    /**
     * Set only by setUpFile; read by updater and handleCancel.
     */
    ActiveFile currentFile;
    
    /**
     * Re-reads currentFile when it runs, so a post shows the latest progress, not the values at
     * post time.
     */
    private Runnable updater = new Runnable()
    {
        @Override
        public void run()
        {
            setUpFields(currentFile);
        }
    };
    
    public FileDownloadProgressDialog(BrowserInterface binterface, ActiveFile file)
    {
        super(binterface.getBrowserActivityContext());
        mbInterface = binterface;        
        mContext = binterface.getBrowserActivityContext();
        setTitle(R.string.preparing);
        setIcon(AppUtils.getIcon());
        LayoutInflater factory = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated before setUpDialog, which looks up the views inside content.
        content = factory.inflate(R.layout.filedownload, null);
        
        setUpDialog();
        
        setView(content);
        
    }
    
    private void setUpDialog()
    {
        percentage = (TextView) content.findViewById(R.id.filedownlad_percentage);
        text = (TextView) content.findViewById(R.id.filedownload_message);
        pb = (ProgressBar) content.findViewById(R.id.progress_bar_id);
        icon = (ImageView) content.findViewById(R.id.file_icon);
        // This setButton overload puts Cancel in the positive button slot.
        setButton(mbInterface.getActivity().getResources().getString(
                R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                handleCancel();
                dialog.dismiss();
            }
        });
    }
    
    /**
     * Cancels the download
     */
    public void handleCancel()
    {
        currentFile.setStatus(ActiveFile.Status.CANCELED);
        // Removes the file at the transfer's local IO path.
        new File(currentFile.getFixedNameForIO()).delete();
        QueueManager.getInstance().deleteFromAllQueueByFile(currentFile);
        ActiveFile f = QueueManager.getInstance().peakSelectedFile();
        // If the queue reports no selected file after the removal, cancelFile and
        // continueOperation run; otherwise both are skipped.
        if(f == null)
        {
            QueueManager.getInstance().cancelFile();
            IOUtils.continueOperation(mbInterface);
        }
        // Refreshes the browser's status view in both cases.
        mbInterface.updateStatusUI(true);
    }
    
    /**
     * Sets up the dialog with the currently selected file
     * @param file The currently selected file
     */
    public void setUpFile(ActiveFile file)
    {
        currentFile = file;        
       setUpFields(currentFile);
    }

    
    public void onBackPressed()
    {
        // super cancels the dialog first; the transfer is then cancelled as with the Cancel
        // button.
        super.onBackPressed();
        handleCancel();
    }
    
    private void setUpFields(ActiveFile f)
    {
        // A null file leaves every view unchanged.
        if(f != null)
        {
            if(text != null) text.setText(f.getFileName());
            icon.setVisibility(View.VISIBLE);
            
            // Icons are keyed by the icon index as a string; without a matching icon, the app icon
            // is shown.
            if(IOUtils.hasIcon(f.getIconIndex()+"")
            && icon != null)
            {
                icon.setImageBitmap(IOUtils.getIcon(f.getIconIndex()+""));
            }
            else if(icon != null)
            {
                icon.setImageResource(AppUtils.getIcon());
            }
            
            if(pb != null && percentage != null)
            {
                if(f.getOperation() == ActiveFile.Operation.DOWNLOAD)
                {
                    int val = 0;
                    try{
                        // The bar takes the whole-number part, so 42.567 gives 42; an unparseable
                        // value leaves it at 0.
                        val = Double.valueOf(f.getDownloadPercentage()).intValue();
                    }catch(NumberFormatException e){}
                    pb.setProgress(val);
                    try{
                        // Default-locale format fixed at two decimals, so 42.567 shows as 42.57%
                        // and 5 as 5.00% in an English locale.
                        NumberFormat nf = NumberFormat.getInstance();
                        nf.setMaximumFractionDigits(2);
                        nf.setMinimumFractionDigits(2);
                        String formatted = nf.format(f.getDownloadPercentage());
                        percentage.setText(formatted + "%");
                    }
                    catch(NumberFormatException e)
                    {
                        // Falls back to 0% when the value cannot be formatted.
                        percentage.setText("0%");
                    }
                }
                else
                {
                    // Same handling as the download branch but with the upload percentage; any
                    // operation other than DOWNLOAD lands here.
                    int val = 0;
                    try{
                        val = Double.valueOf(f.getUploadPercentage()).intValue();
                    }catch(NumberFormatException e){}
                    pb.setProgress(val);
                    try{
                        NumberFormat nf = NumberFormat.getInstance();
                        nf.setMaximumFractionDigits(2);
                        nf.setMinimumFractionDigits(2);
                        String formatted = nf.format(f.getUploadPercentage());
                        percentage.setText(formatted + "%");
                    }
                    catch(NumberFormatException e)
                    {
                        percentage.setText("0%");
                    }
                }
            }
        }
    }
    
    /**
     * Callable from a background thread because the view work is posted to the browser's handler;
     * nothing happens when mbInterface is null.
     */
    public void updateFromNonUi()
    {
        if(mbInterface != null)
        {
            mbInterface.getBrowserHandler().post(updater);
        }
    }

}
