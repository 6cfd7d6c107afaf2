package com.welletro.filebrowserfull.services.billing;

/**
 * The items that can be bought in the application. CATALOG is indexed by ITEM ordinal, so both
 * lists keep the same order.
 */
public class CatalogEntry {

    public enum ITEM {
        android_test_purchased,
        android_test_refunded,
        fb_sub_01_3months,
        fb_sub_01_12months
    }

    public static final CatalogEntry[] CATALOG = new CatalogEntry[] {
            new CatalogEntry("android.test.purchased"),
            new CatalogEntry("android.test.refunded"),
            new CatalogEntry("fb_sub_01_3months"),
            new CatalogEntry("fb_sub_01_12months")
    };

    /** Product id sent to the market. */
    public final String sku;

    private CatalogEntry(String sku) {
        this.sku = sku;
    }
}
