/*
 * Draws one row per ActiveFile transfer, showing the file name, a progress bar, a size or status
 * label, and icons for the operation and the file. getView reads rows by position from the list
 * handed to the constructor. Child views are cached in a ViewHolder tag, so recycled rows skip the
 * lookups.
 */
package com.welletro.filebrowserfull.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.filebrowser.utils.Utils;
import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.helper.IOUtils;

import java.util.List;

public class FileStatusArrayAdapter extends ArrayAdapter<ActiveFile>{
	/**
	 * getView reads rows from this same list, so it must stay in step with the count the adapter
	 * reports.
	 */
	private List<ActiveFile> files ;
	private int row_resource_id ;  
	private LayoutInflater li;
	private Context con;

	public FileStatusArrayAdapter( Context context, int textViewResourceId, List<ActiveFile> objects) { 
		super(context, textViewResourceId, objects); 
		con=context;
		files = objects;
		li =LayoutInflater.from(context);
		row_resource_id=textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		ViewHolder holder; 

		if (convertView == null) {

			convertView = li.inflate(row_resource_id, null);

			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.text = (TextView) convertView.findViewById(R.id.file_name);
			holder.action_name=(TextView) convertView.findViewById(R.id.action_name);
			holder.action_icon=(ImageView)convertView.findViewById(R.id.action_icon);
			holder.percentageLabel=(TextView) convertView.findViewById(R.id.amount_id);
			holder.pb=(ProgressBar) convertView.findViewById(R.id.progress_bar_id);

			// Each newly inflated row gets the progress drawable from R.drawable.progressbar.
			Drawable pbardraw = con.getResources().getDrawable( R.drawable.progressbar);
			holder.pb.setProgressDrawable(pbardraw);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A position past the end of the list leaves the recycled view unchanged.
		if (files.size()>position) {
			ActiveFile f=files.get(position);
			holder.percentageLabel.setVisibility(View.VISIBLE);
			// Failed and offline transfers show only a status text. All other states update the
			// bar and a (done/total) size label.
			if (f.getStatus() == ActiveFile.Status.FAILED) {
				holder.percentageLabel.setText( R.string.transfer_error);
			} else if (f.getStatus() == ActiveFile.Status.OFFLINE) {
				holder.percentageLabel.setText(f.getStatusAsString());
			} else {
				long filesize;
				if(f.getOperation() == ActiveFile.Operation.DOWNLOAD) {
					holder.pb.setProgress( (int)f.getDownloadPercentage());
					// The download size comes from getJfi(). Without it the label is hidden, while
					// the bar is still updated.
					if (f.getJfi()!=null) {
						filesize=f.getJfi().getSize();
						holder.percentageLabel.setText("("+ Utils.getConversion(f.getSoFarDownload())+"/"+Utils.getConversion(filesize)+")");
						holder.percentageLabel.setVisibility(View.VISIBLE);
					}else{
						holder.percentageLabel.setVisibility(View.GONE);
					}
				}else{
					filesize=f.getUpLoadFileSize();

					holder.percentageLabel.setText("("+ Utils.getConversion(f.getSoFarUpload())+"/"+Utils.getConversion(filesize)+")");
					holder.pb.setProgress((int)f.getUploadPercentage());
				}
			}
			holder.text.setText(f.getFileName());			
			if(f.getStatus() == ActiveFile.Status.COMPLETED) {
				holder.action_name.setText(R.string.completed);
			} else {
				holder.action_name.setText(f.getAction_name());
			}
			holder.action_name.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);

			// Emailing uses the download activity icon; any other operation that is not a download
			// shows the upload icon.
			if(f.getAction_name() == R.string.action_emailing) {
				holder.action_icon.setImageResource(R.drawable.fb_download_activity_icon);
			} else if(f.getOperation() == ActiveFile.Operation.DOWNLOAD) {
				holder.action_icon.setImageResource(R.drawable.fb_download_activity_icon);
			} else {
				holder.action_icon.setImageResource(R.drawable.fb_upload_activity_icon);
			}

			if (f.getOperation() == ActiveFile.Operation.DOWNLOAD) {
				//Set the icon.
				if(f.getIconIndex() != -1 && IOUtils.hasIcon("" + f.getIconIndex())) {
					Bitmap b = IOUtils.getIcon("" + f.getIconIndex());
					if(b != null) {
						holder.icon.setImageBitmap(b);
					} else {
						holder.icon.setImageResource(R.drawable.fb_mobile_file_icon);
					}
				} else {
					holder.icon.setImageResource(R.drawable.fb_mobile_file_icon);
				}	
			} else {
				holder.icon.setImageResource(R.drawable.fb_mobile_file_icon);			
			}

		}
		return convertView;
	}

	public static class ViewHolder implements IconHolder{ 
		TextView text; 
		TextView percentageLabel;
		TextView action_name;
		ImageView action_icon;
		ImageView icon; 
		ProgressBar pb;
		public ImageView getIcon() {
			return this.icon;
		}
	}

}
