/*
 * Sends icon requests over XMPP for each file in a snapshot list that lacks a usable local icon.
 * Both constructors copy the files when the requester is built, from an adapter's current items or
 * from a given list, so later changes to the source do not affect the run. A static lock makes
 * concurrent requesters send their batches one after another.
 */
package com.welletro.filebrowserfull.asynctask;

import android.content.Context;

import com.welletro.filebrowserfull.adapters.FileArrayAdapter;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.util.ArrayList;
import java.util.List;

public class IconRequester extends Thread {

  private final Context context;
  private List<JSONFile> files;
  private static Object iconLock = new Object();

  public IconRequester(FileArrayAdapter adapter, Context context) {
    super();
    this.context = context;
    this.files = new ArrayList<JSONFile>();

    for (int i = 0; i < adapter.getCount(); i++) {
      files.add(adapter.getItem(i));
    }
  }

  /**
   * Copies the given files into its own list instead of keeping a reference
   * to the caller's list.
   */
  public IconRequester(List<JSONFile> files, Context context) {
    super("IconRequester");
    this.files = new ArrayList<JSONFile>();
    this.files.addAll(files);
    this.context = context;
  }

  @Override
  public void run() {
    synchronized (iconLock) {
      for (JSONFile file : files) {
        if (!hasIcon(file)) {
          XmppMessages.sendIconRequest(context, file.getII(), file.getUri());
        }
      }
    }
  }

  private boolean hasIcon(JSONFile file) {
    // An icon counts as present only when the file reports one, a local icon exists for its index,
    // and its type is not 1, so files of type 1 are always requested.
    return file.hasIcon() && IOUtils.hasIcon("" + file.getII())
        && file.getFT() != 1;
  }
}
