/*
 * Base list fragment that records whether it is attached and can supply an activity even when
 * detached, by falling back to the shared parent browser activity. It also shows or hides itself
 * through fragment transactions, and showing is serialized on a lock shared by every subclass.
 */
package com.welletro.filebrowserfull.filebrowser.fragments;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.SupportActivity;

import com.welletro.filebrowserfull.filebrowser.utils.Constants;
import com.welletro.filebrowserfull.helper.LogWrapper;

public abstract class ParentListFragment extends ListFragment {
    /**
     * Static, so one monitor is shared by all instances and subclasses, and setLock swaps it for
     * all of them at once.
     */
    protected static Object lock = new Object();

    /**
     * Set true in onAttach and false in onDetach; here it is only read for the log message in
     * getSafeActivity.
     */
    protected boolean isAttached = false;

    @Override
    public void onAttach(SupportActivity activity) {
        super.onAttach(activity);
        isAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    /**
     * Returns the attached activity, falling back to the parent file browser activity
     * when the fragment is not attached.
     */
    protected Activity getSafeActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            LogWrapper.e("getActivity() returned null, isAttached? "+ isAttached);
            // getActivity returns null while detached, so the attachment flag is logged before the
            // global parent activity is substituted.
            activity = (Activity) Constants.ParentFileBrowserActivity;
        }
        return activity;
    }

    public void show() {
        // Callers synchronizing on getLock are serialized with this commit, though commit only
        // schedules the transaction rather than applying it immediately.
        synchronized(getLock()) {
            getSupportFragmentManager().beginTransaction().show(this).commit();
        }
    }

    public void hide() {
        getSupportFragmentManager().beginTransaction().hide(this).commit();
    }

    public static Object getLock() {
        return lock;
    }

    public static void setLock(Object lock) {
        ParentListFragment.lock = lock;
    }

}
