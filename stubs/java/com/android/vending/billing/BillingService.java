/*
 * Stand-in for the in-app billing (v2) service, which the store no longer runs. It always answers that billing is
 * unsupported and never reports a purchase: nothing here can make a user paid.
 */
package com.android.vending.billing;

import android.content.Context;

public class BillingService {

    public static class RequestPurchase {
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }
    }

    public static class RestoreTransactions {
    }

    public void setContext(Context context) {
    }

    public boolean checkBillingSupported() {
        PurchaseObserver observer = ResponseHandler.observer();
        if (observer != null) {
            observer.onBillingSupported(false);
        }
        return false;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        PurchaseObserver observer = ResponseHandler.observer();
        if (observer != null) {
            observer.onRequestPurchaseResponse(new RequestPurchase(productId, developerPayload), Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
        }
        return false;
    }

    public void unbind() {
    }
}
