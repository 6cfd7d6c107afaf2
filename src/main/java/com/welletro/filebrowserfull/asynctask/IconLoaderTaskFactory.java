/*
 * Loads a cached file icon by its numeric index on a background thread and delivers it either into
 * an IconCache or onto an ImageView. The two static factories each build a task with one of the
 * two targets and start it. On Honeycomb and later, the cache variant runs on the serial executor
 * and the view variant on the thread pool. doInBackground reads the icon named by the index, and
 * onPostExecute sets it on the view when one was given.
 */
package com.welletro.filebrowserfull.asynctask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.welletro.filebrowserfull.adapters.IconCache;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;

import java.lang.ref.SoftReference;

public class IconLoaderTaskFactory extends AsyncTask<Void, Void, Void> {

  private int iconIndex;
  private Bitmap icon;
  private IconCache callback;
  private ImageView view;

  public static AsyncTask<Void, Void, Void> executeFileIconLoader(
      IconCache aCallback, int aIconIndex) {
    IconLoaderTaskFactory t = new IconLoaderTaskFactory(aCallback, aIconIndex);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      // Before Honeycomb the plain execute is used, so the executor choice applies only on newer
      // releases.
      return t.execute((Void[]) null);
    } else {
      // Serial execution runs cache loads one at a time, so each hasBitmap check sees the puts
      // made by earlier tasks.
      return t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
    }
  }

  public static AsyncTask<Void, Void, Void> executeFileIconLoader(
      ImageView fileIcon, int aIconIndex) {
    IconLoaderTaskFactory t = new IconLoaderTaskFactory(fileIcon, aIconIndex);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      return t.execute((Void[]) null);
    } else {
      return t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
  }

  /**
   * Constructor to use when you only use a callback.
   */
  private IconLoaderTaskFactory(IconCache aCallback, int aIconIndex) {
    callback = aCallback;
    iconIndex = aIconIndex;
  }

  /**
   * Constructor to use when you only set the image view; the loaded bitmap is
   * set on it after loading.
   */
  private IconLoaderTaskFactory(ImageView aView, int aIconIndex) {
    view = aView;
    iconIndex = aIconIndex;
  }

  @Override
  protected Void doInBackground(Void... params) {
    // Icons are keyed by the decimal form of the index; for example, index 42 is looked up as
    // "42".
    String fileName = "" + iconIndex;
    if (IOUtils.hasIcon(fileName)) {
      icon = IOUtils.getIcon("" + iconIndex);
      if (callback != null && !callback.hasBitmap(iconIndex)) {
        callback.put(iconIndex, new SoftReference<Bitmap>(icon));
      } else {
        LogWrapper.w("Ignoring icon load attempt, already loaded!");
      }
    } else if (callback != null) {
      LogWrapper.w("There is no icon for " + fileName + ", using default.");
      // In the view variant this branch is skipped and icon stays null, so onPostExecute sets a
      // null bitmap.
      callback.put(iconIndex, new SoftReference<Bitmap>(null));
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    if (view != null) {
      // Runs on the UI thread, where touching the view is allowed; icon is null if no icon file
      // existed.
      view.setImageBitmap(icon);
      view.postInvalidate();
    }
  }

}
