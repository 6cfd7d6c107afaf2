package com.welletro.filebrowserfull.asynctask;

import android.graphics.Bitmap;

import com.welletro.filebrowserfull.adapters.IconCache;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JsonIconResponse;

import java.lang.ref.SoftReference;

/**
 * Handles an icon response: writes the icon to the filesystem and updates the
 * cache if one is present.
 */
public class UpdateIconTask extends Thread {
  /**
   * This static lock serializes every UpdateIconTask, so the hasIcon and writeIcon check and the
   * cache update never interleave across threads.
   */
  private static Object updateLock = new Object();
  private String data;
  private BrowserInterface callback;
  private IconCache cache;
  private Integer iconIndex;

  public UpdateIconTask(String dataToProcess, BrowserInterface callback,
      IconCache cache) {
    super("UpdateIconTask");
    this.data = dataToProcess;
    this.callback = callback;
    this.cache = cache;
  }

  @Override
  public void run() {
    synchronized (updateLock) {
      // notifyChanges runs on success even when there is no cache.
      if (addIcon(this.data)) {
        // If we don't currently have an icon cache (aka user is searching),
        // there is no point to adding the icon since it will never be used.
        if (cache != null) {
          // The icon is read back from the filesystem by its index as a string, for example index
          // 12 reads "12".
          Bitmap icon = IOUtils.getIcon("" + iconIndex);
          LogWrapper.i("Icon was downloaded and cached, notifying adapter.");
          cache.put(iconIndex, new SoftReference<Bitmap>(icon));
        } else {
          LogWrapper
              .i("There is no callback for UpdateIconTask, was user searching?");
        }
        callback.notifyChanges();
      } else {
        // We were unable to update the icon, add an error flag to the cache
        // to avoid trying to update it again.
        LogWrapper.w("Failed to write icon to filesystem! "
            + "(Low memory or disk space?)");
        if (cache != null && iconIndex != null) {
          LogWrapper.w("Failed to add icon, adding error to cache for "
              + iconIndex);
          cache.putError(iconIndex);
        }
      }
    }
  }

  /**
   * Writes the icon to the filesystem for later reference and viewing
   * 
   * @param command the icon response data
   * @return true if the icon is available on the filesystem
   */
  private boolean addIcon(String command) {
    // This returns true when the icon was already stored (it is not replaced) or was written now.
    // It returns false when the response has no icon or the write fails.
    JsonIconResponse jsonicon = new JsonIconResponse(command);
    boolean result = true;
    if (jsonicon.getIcon() != null) {
      this.iconIndex = jsonicon.getIconIndex();
      if (IOUtils.hasIcon("" + jsonicon.getIconIndex())) {
        LogWrapper.w("Already have this icon! (do we replace it?)");
      } else {
        result = IOUtils.writeIcon("" + jsonicon.getIconIndex(), jsonicon
            .getIcon());
      }
    } else {
      result = false;
    }
    return result;
  }
}
