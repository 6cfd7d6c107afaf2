package com.welletro.filebrowserfull.dialogs;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.adapters.PrinterAdapter;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JsonPrinter;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.util.List;

/**
 * Dialog showing the available printers on a remote device.
 */
public class PrintersDialog extends Dialog {
    ListView lView;
    PrinterAdapter printerAdapter;
    private BrowserInterface mBrowserInteraface;
    List<JsonPrinter> printers;
    String uri;
    String lastSelectedPrintFile;

    /**
     * Create a dialog listing the remote printers.
     */
    public PrintersDialog(BrowserInterface browserInterface) {
        // The browser's activity is the context for both the dialog and the inflated list.
        super(browserInterface.getActivity());
        mBrowserInteraface = browserInterface;
        // With no title feature, the title set next is not shown in a title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(R.string.remote_printers);
        setupDialog();
    }

    /**
     * Set up the dialog.
     */
    public void setupDialog() {
        // Inflate the view
        LayoutInflater inflater = LayoutInflater.from(mBrowserInteraface.getActivity());
        View v = inflater.inflate(R.layout.printers_dialog, null);
        lView = (ListView) v.findViewById(R.id.printerslist_id);
        lView.setOnItemClickListener(listener);
        // lView is set here in the constructor, before updateDialog can use it.
        this.setContentView(v);
    }

    /**
     * Update the dialog when there is new information retrieved.
     *
     * @param printerlist
     *            The new list of printers.
     * @param filePath
     *            File path to print on the remote device.
     * @param mAddress
     *            Address of the remote device.
     */
    public void updateDialog(List<JsonPrinter> printerlist, String filePath, String mAddress) {
        // The address and file are stored for the item listener, which always sends using the
        // latest update.
        uri = mAddress;
        lastSelectedPrintFile = filePath;
        // Each update replaces the adapter with a new one over the given list.
        printerAdapter = new PrinterAdapter(mBrowserInteraface.getActivity(), R.layout.printer_row, printerlist);
        lView.setAdapter(printerAdapter);
    }

    /**
     * Listener sending the file to the selected printer.
     */
    public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            JsonPrinter p = printerAdapter.getItem(position);
            LogWrapper.e("Selected Printer: " + p.getPrinterName());
            XmppMessages.sendPrinterFile(uri, p.getPrinterName(), lastSelectedPrintFile);
            // hide keeps this dialog instance so it can be shown again with later updates.
            PrintersDialog.this.hide();
        }
    };
}
