package com.welletro.filebrowserfull.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.io.File;

/**
 * The dialog used to select options for files that are currently having an
 * operation performed on them on the I/O queue.
 * 
 * 
 */
public class StatusFileMenuDialog extends ListDialog {

  /**
   * Options for a file on the I/O queue.
   */
  private static Integer[] items = { R.string.open, R.string.remove_from_list, R.string.cancel };

  public StatusFileMenuDialog(BrowserInterface browserinterface) {
    super(browserinterface, items, R.string.menu);
    prepareDialog();
  }

  @Override
  protected void prepareDialog() {
    populateItemList();

    // A completed file offers open and remove. An in-progress one offers only cancel. A null file
    // keeps all three.
    ActiveFile file = mBrowserIface.getCurrentClickedActiveFile();
    
    if (file == null) {
      LogWrapper.e("Why was the file null?");
    } else if (file.getStatus() == ActiveFile.Status.COMPLETED) {
      remove(R.string.cancel);
    } else {
      remove(R.string.open);
      remove(R.string.remove_from_list);
    }
  }

  @Override
  protected void onResourceClicked(int resource) {
    // The clicked file is re-read at click time; if it is null, the click does nothing.
    ActiveFile file = mBrowserIface.getCurrentClickedActiveFile();
    
    if (file != null) {
      switch (resource) {
        case R.string.cancel:
          switch(file.getStatus()) {
            case DOWNLOADING:
              LogWrapper.i("Deleting incomplete file " + file.getFileName());
              // A download's partial local file is deleted. An upload leaves removal to the
              // companion.
              new File(file.getFixedNameForIO()).delete();
              break;
            case UPLOADING:
              LogWrapper.i("Upload canceled. Companion should delete incomplete file.");
              break;
            default:
              LogWrapper.w("Unhandled cancel operation for file status: " + file.getStatus());
              break;
          }
          // The file is marked CANCELED before it leaves the queues; then the queue continues and
          // the status view refreshes.
          file.setStatus(ActiveFile.Status.CANCELED);
          QueueManager.getInstance().deleteFromAllQueueByFile(file);
          QueueManager.getInstance().getSelectedFile();
          IOUtils.continueOperation(mBrowserIface);
          mBrowserIface.updateStatusUI(true);
          break;
  
        case R.string.open:
          try{
            File localfile = new File(file.getFixedNameForIO());
          
            //We have to find the mimetype first, since
            //if the application is not installed, we don't want
            //to throw an exception and let the user try again
            int mid = localfile.getName().lastIndexOf(".");
            String ext = localfile.getName().substring(mid + 1, localfile.getName().length());
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);

            //If we don't have a mimetype, for sure we will not have an app
            //to open this file, so let's just throw an exception.
            if (StringUtils.isEmptyOrNull(mimeType)){
              throw new Exception("Invalid mimetype.");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            LogWrapper.i("Mime Type:" + mimeType);
            intent.setDataAndType(Uri.fromFile(localfile), mimeType);
            LogWrapper.i("Will open: " + Uri.fromFile(localfile).toString());
            mBrowserIface.getActivity().startActivity(intent);
          }
          catch(Exception e){
            //if that fails, give the user the option to try opening the last file downloaded
            mBrowserIface.showOpenLastDownloadedFileDialog(new File(file.getFixedNameForIO()));
          }
          break;
        case R.string.remove_from_list:
          // Removes the entry by id without changing its status or touching the file.
          QueueManager.getInstance().deleteFromAllQueueById(file.getId());
          mBrowserIface.updateStatusUI(true);
          break;
        default:
          LogWrapper.e("Unhandled id (" + resource + ") in StatusFileMenuDialog.");
          break;
      }
    }
  }
}
