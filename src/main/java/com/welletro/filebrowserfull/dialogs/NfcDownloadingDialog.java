/*
 * Shows transfer progress for an ActiveFile. The constructor inflates the filedownload layout,
 * binds its progress bar, percentage, icon and message views, and installs a cancel button wired
 * to the caller's listener. prepare(f) then fills those views with the file's name, its icon, and
 * either its download or its upload percentage, depending on the file's operation. The back key is
 * routed to the same listener, so the caller handles both ways of cancelling.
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
import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;

import java.text.NumberFormat;

public class NfcDownloadingDialog extends AlertDialog {
    private final Context mContext;
    private ProgressBar pb;
    private View content;
    private TextView percentage;
    private ImageView icon;
    private TextView text;
    private final DialogInterface.OnClickListener callback;
    ActiveFile currentFile;

    /**
     * The views stay empty until prepare is called with a file.
     */
    public NfcDownloadingDialog(Context context, ActiveFile file,
            DialogInterface.OnClickListener callback) {
        super(context);
        mContext = context;
        this.callback = callback;

        setTitle(R.string.preparing);
        setIcon(AppUtils.getIcon());
        // The layout is inflated with no parent and becomes the dialog view only after setUpDialog
        // has looked up its child views.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        content = inflater.inflate(R.layout.filedownload, null);
        setUpDialog();
        this.setView(content);
    }

    private void setUpDialog() {
        percentage = (TextView) content.findViewById(R.id.filedownlad_percentage);
        text = (TextView) content.findViewById(R.id.filedownload_message);
        pb = (ProgressBar) content.findViewById(R.id.progress_bar_id);
        icon = (ImageView) content.findViewById(R.id.file_icon);

        String cancel = getContext().getResources().getString(R.string.cancel);
        // The two-argument setButton puts the cancel label on the positive button, whose id is -1,
        // so callback receives the same which value here as it does from onBackPressed.
        setButton(cancel, callback);
    }

    /**
     * Back does not dismiss the dialog by itself; it only calls the callback, so closing is left
     * to the caller.
     */
    @Override
    public void onBackPressed() {
        callback.onClick(this, -1);
    }

    public void prepare(ActiveFile f) {
        text.setText(f.getFileName());
        icon.setVisibility(View.VISIBLE);

        // Icons are looked up by the icon index converted to a string. If no icon is found for
        // that index, the generic file drawable is used.
        if (IOUtils.hasIcon("" + f.getIconIndex()) && icon != null) {
            icon.setImageBitmap(IOUtils.getIcon("" + f.getIconIndex()));
        } else if (icon != null) {
            icon.setImageResource(R.drawable.fb_mobile_file_icon);
        }

        // Any operation other than DOWNLOAD shows upload progress.
        if (f.getOperation() == ActiveFile.Operation.DOWNLOAD) {
            int val;
            try {
                // The value is truncated to an int for the bar, so 42.9 becomes 42. If
                // Double.valueOf throws NumberFormatException, 0 is used.
                val = (Double.valueOf(f.getDownloadPercentage()).intValue());
            }catch(NumberFormatException e){
                LogWrapper.e("Unable to parse percentage value.", e);
                val = 0;
            }
            
            pb.setProgress(val);
            try{
                // The label always shows exactly two decimals with the default locale's separator,
                // so 42.9 is formatted as 42.90 in an English locale.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);
                nf.setMinimumFractionDigits(2);
                percentage.setText(nf.format(f.getDownloadPercentage()) + "%");
            }catch(NumberFormatException e){
                LogWrapper.e("Unable to parse a human readable percentage.", e);
                percentage.setText("0%");
            }
        } else {
            int val;
            try {
                // Same truncation as the download branch. A parse failure leaves the bar at 0.
                val = (Double.valueOf(f.getUploadPercentage()).intValue());
            }catch(NumberFormatException e){
                LogWrapper.e("Unable to format value.", e);
                val = 0;
            }
            pb.setProgress(val);
            try{
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);
                nf.setMinimumFractionDigits(2);
                percentage.setText(nf.format(f.getUploadPercentage()) + "%");
            }catch(NumberFormatException e){
                LogWrapper.e("Unable to parse a human readable percentage.", e);
                percentage.setText("0%");
            }
        }
    }
}
