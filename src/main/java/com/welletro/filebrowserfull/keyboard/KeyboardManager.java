package com.welletro.filebrowserfull.keyboard;

import com.welletro.filebrowserfull.session.AbstractSessionActivity;

/**
 * Keeps the shown or hidden state of the keyboard, function keys and extra keys, and posts the
 * matching show or hide runnables to the activity handler.
 */
public final class KeyboardManager {

	private AbstractSessionActivity activity;
	
	private boolean kbUp = false;
	private boolean fnUp = false;
	private boolean exUp = false;
	
	public KeyboardManager(AbstractSessionActivity currActivity) {
		activity = currActivity;
	}
	
	private void schedule(Runnable runnable) {
		activity.getHandler().post(runnable);
	}
	
	public void keyboardEvent() {
		
		//Just to be sure!
		fnUp = false;
		
		if(!kbUp) {
			raiseKeyboard();
		}else {
			lowerKeyboard();
		}
	}
	
	public void funkeyEvent() {
		if(!fnUp) {
			raiseFunKeys();
		}else {
			//TODO: lower extras because we might be only bringing down function keys
			//if ex keys are shown.
			lowerExtras();
		}
	}
	
	/**
	 * Returns true only when function keys were up; it always clears the keyboard flag and hides
	 * extras.
	 */
	public boolean backEvent() {
		
		boolean msgHandled = false;
		if(fnUp) {
			msgHandled = true;
		}
		
		kbUp = false;
		lowerExtras();
		return msgHandled;
	}
	
	/*
	 * Raise keyboard when requested by the server
	 */
	public void serverEvent() {
		if(!kbUp) {
			raiseKeyboard();
		}
	}

	private void raiseKeyboard() {
		kbUp = true;
		raiseExtras();
		lowerFunkey();
		schedule(activity.showKeyboard);
	}
	
	private void raiseFunKeys() {
		fnUp = true;
		raiseExtras();
		lowerKeyboard();
		schedule(activity.showFunKeys);
	}
	
	private void raiseExtras() {
		exUp = true;
		schedule(activity.showExtraKeys);
	}
	
	/**
	 * Extras stay up while function keys are showing.
	 */
	private void lowerKeyboard() {

		kbUp = false;
		if(!fnUp) {
			lowerExtras();
		}
		schedule(activity.hideKeyboard);
	}
	
	private void lowerFunkey() {
		fnUp = false;
		schedule(activity.hideFunKeys);
	}
	
	/**
	 * Hiding extras always hides function keys as well.
	 */
	private void lowerExtras() {
		exUp = false;
		//TODO: Extras incorporated into function key view.
		lowerFunkey();
		schedule(activity.hideExtraKeys);
	}	
}
