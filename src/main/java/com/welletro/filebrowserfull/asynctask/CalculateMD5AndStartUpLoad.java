/*
 * Prepares a file's upload parameters off the UI thread, then hands control back through the
 * browser handler to start the transfer. run calls setUploadParams on this worker thread and posts
 * runPost. runPost calls onPostExecute on the handler's thread, which starts the operation and
 * refreshes the status UI.
 */
package com.welletro.filebrowserfull.asynctask;

import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.helper.IOUtils;

public class CalculateMD5AndStartUpLoad extends Thread {
  private ActiveFile file;
  private BrowserInterface mInterface;
  private Runnable runPost = new Runnable() {
    public void run() {
      onPostExecute();
    }
  };

  public CalculateMD5AndStartUpLoad(BrowserInterface browserinterface, ActiveFile file) {
    super("MD5andUpload");
    this.file = file;
    mInterface = browserinterface;
  }

  @Override
  public void run() {
    file.setUploadParams();
    mInterface.getBrowserHandler().post(runPost);
  }

  protected void onPostExecute() {
    IOUtils.startOperation(file, mInterface);

    if (mInterface != null) {
      mInterface.updateStatusUI(false);
    }
  }
}
