package com.welletro.filebrowserfull.services.billing;

import android.app.Activity;
import android.os.Handler;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.Consts;
import com.android.vending.billing.PurchaseCallback;
import com.android.vending.billing.PurchaseObserver;

/**
 * Purchase observer class notified by BillingService.
 * 
 */
public class InAppPurchaseObserver extends PurchaseObserver {

	/**
	 * Initialize purchase observer.
	 * 
	 * @param activity
	 *            The activity that contains this purchase observer.
	 * @param handler
	 *            The Handler used to post messages.
	 * @throws IllegalAccessException
	 *            if the activity does not implement PurchaseCallback.
	 */
	public InAppPurchaseObserver(Activity activity, Handler handler)
			throws IllegalAccessException {
		// The superclass constructor must run first, so the PurchaseCallback check only follows
		// it.
		super(activity, handler);

		// Every callback below casts mActivity to PurchaseCallback; refusing other activities here
		// keeps those casts from failing later.
		if (activity instanceof PurchaseCallback == false) {
			throw new IllegalAccessException(activity
					+ " does not implement PurchaseCallback");
		}
	}

	/** Overridable. */
	public void onBillingSupported(final boolean supported) {
		// Billing support is reported on a new thread, so this callback never runs on the caller's
		// thread, unlike the three callbacks below.
		new Thread("BillingSupportedThread") {
			public void run() {
				((PurchaseCallback) mActivity).onBillingSupported(supported);
			}
		}.start();

	}

	/** Overridable. */
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload) {
		((PurchaseCallback) mActivity).onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
	};

	/** Overridable. */
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		((PurchaseCallback) mActivity).onRequestPurchaseResponse(request, responseCode);
	};

	/** Overridable. */
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		((PurchaseCallback) mActivity).onRestoreTransactionsResponse(request, responseCode);
	};
}
