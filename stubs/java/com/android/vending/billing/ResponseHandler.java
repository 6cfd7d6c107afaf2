/*
 * Stand-in for the in-app billing (v2) sample's ResponseHandler: holds the observer BillingService answers.
 */
package com.android.vending.billing;

public class ResponseHandler {
    private static PurchaseObserver observer;

    public static synchronized void register(PurchaseObserver purchaseObserver) {
        observer = purchaseObserver;
    }

    public static synchronized void unregister(PurchaseObserver purchaseObserver) {
        if (observer == purchaseObserver) {
            observer = null;
        }
    }

    static synchronized PurchaseObserver observer() {
        return observer;
    }
}
