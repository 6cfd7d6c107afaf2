/*
 * Base fragment that tracks attachment and falls back to a static activity reference when
 * getActivity() is null. show and hide commit their transactions while holding one static lock
 * that all subclasses share, and setLock can replace that lock.
 */
package com.welletro.filebrowserfull.filebrowser.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.SupportActivity;

import com.welletro.filebrowserfull.filebrowser.utils.Constants;
import com.welletro.filebrowserfull.helper.LogWrapper;

public abstract class ParentFragment extends Fragment {

	protected static Object lock = new Object();
	/**
	 * Set in onAttach and cleared in onDetach. Subclasses check it before touching the activity.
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

	protected Activity getSafeActivity() {
		Activity activity = getActivity();
		if (activity == null) {
			LogWrapper.e("getActivity() returned null, isAttached? " + isAttached);
			activity = (Activity) Constants.ParentFileBrowserActivity;
		}

		return activity;
	}

	public void show() {
		// Because the lock is static, show and hide transactions from every subclass run one at a
		// time.
		synchronized (getLock()) {
			getSupportFragmentManager().beginTransaction().show(this).commit();
		}
	}

	public void hide() {
		synchronized (getLock()) {
			getSupportFragmentManager().beginTransaction().hide(this).commit();
		}
	}

	public static Object getLock() {
		return lock;
	}

	public static void setLock(Object lock) {
		ParentFragment.lock = lock;
	}

}
