/*
 * Stand-in for the billing callbacks an activity implements to hear from its PurchaseObserver.
 */
package com.android.vending.billing;

public interface PurchaseCallback {
    void onBillingSupported(boolean supported);

    void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

    void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
