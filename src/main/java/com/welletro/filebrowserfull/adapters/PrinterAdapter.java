package com.welletro.filebrowserfull.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.json.JsonPrinter;

import java.util.List;

/**
 * Rows of the remote printer chooser: a printer icon and the printer's name.
 */
public class PrinterAdapter extends ArrayAdapter<JsonPrinter> {
	private final LayoutInflater inflater;
	private final int rowResId;

	public PrinterAdapter(Context context, int rowResourceId, List<JsonPrinter> printers) {
		super(context, rowResourceId, printers);
		inflater = LayoutInflater.from(context);
		rowResId = rowResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(rowResId, null);
		}
		((ImageView) row.findViewById(R.id.printer_icon_id)).setImageResource(R.drawable.print_icon);
		((TextView) row.findViewById(R.id.printer_name)).setText(getItem(position).getPrinterName());
		return row;
	}
}
