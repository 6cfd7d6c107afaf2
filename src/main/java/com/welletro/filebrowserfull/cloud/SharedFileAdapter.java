/*
 * Feeds SharedFile items to a list through ArrayAdapter, inflating one row per item that shows the
 * name, formatted size, date and a cloud or computer icon. Rows are recycled through a ViewHolder
 * kept in each view's tag, and every addition goes through the synchronized add.
 */
package com.welletro.filebrowserfull.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.filebrowser.utils.Utils;

import java.util.Collection;

public class SharedFileAdapter extends ArrayAdapter<SharedFile> {

    private LayoutInflater li;
    private int row_resource_id;

    public SharedFileAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        li = LayoutInflater.from(context);
        row_resource_id = textViewResourceId;
    }

    /*
     * Adds the items one by one, preserving their order.
     */
    @Override
    public void addAll(Collection<? extends SharedFile> newitems) {
        // Adds items one at a time through the overridden add, so each insertion takes the
        // adapter's lock; ArrayAdapter notifies the list after each add unless notification was
        // turned off.
        for (SharedFile item : newitems) {
        	add(item);
        }
    }

    @Override
    public void add(SharedFile newItem) {
    	synchronized (this) {
    		super.add(newItem);
    	}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View tv = convertView;
        ViewHolder holder;

        final SharedFile f = getItem(position);
        // For a null item, convertView is returned unchanged, and it may itself be null.
        if (f != null) {
            if (convertView == null) {
                tv = li.inflate(row_resource_id, null);
                // The background alpha is set only when a row is first inflated; 220 out of 255
                // leaves it slightly see-through, and recycled rows keep that setting.
                tv.findViewById(R.id.connection_content).getBackground().setAlpha(220);
                holder = new ViewHolder();
                holder.fileName = ((TextView) tv.findViewById(R.id.file_name));
                holder.fileSize = ((TextView) tv.findViewById(R.id.file_size));
                holder.fileDate = ((TextView) tv.findViewById(R.id.file_date));
                holder.cloudIndicator = ((ImageView) tv.findViewById(R.id.public_icon));
                tv.setTag(holder);
            } else {
                holder = (ViewHolder) tv.getTag();
            }
            
            // Set filename
            holder.fileName.setText(f.getFileName());
            
            // Set file size
            holder.fileSize.setVisibility(View.VISIBLE);
            // A missing size is shown as 0 instead of unboxing null.
            holder.fileSize.setText("" + Utils.getConversion(f.getFileSize() == null ? 0 : f.getFileSize()));
            
            // Set file date
            if (f.getFileDate() != null) {
                holder.fileDate.setText(f.getFileDate());
            } else {
                tv.findViewById(R.id.file_date).setVisibility(View.GONE);
            }
            
            // Only an explicit true shows the cloud icon; false or an absent value shows the
            // computer icon.
            if (Boolean.TRUE.equals(f.isCloud())) {
                holder.cloudIndicator.setBackgroundResource(R.drawable.share_cloud_icon);
            } else {
                holder.cloudIndicator.setBackgroundResource(R.drawable.share_computer_icon);
            }
            
        }
        return tv;
    }

    private class ViewHolder {
        TextView fileName;
        TextView fileSize;
        TextView fileDate;
        ImageView cloudIndicator;
    }

}
