/*
 * Stand-in for the in-app billing (v2) sample's constants. That billing service is gone: see BillingService.
 */
package com.android.vending.billing;

public class Consts {
    public enum PurchaseState { PURCHASED, CANCELED, REFUNDED }

    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
    }
}
