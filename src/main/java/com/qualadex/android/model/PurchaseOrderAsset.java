/*
 * A purchase order asset that tells whether the order was free and, through its nested receipt,
 * when it was bought in milliseconds.
 */
package com.qualadex.android.model;

public class PurchaseOrderAsset extends BaseAsset {

    private boolean free;
    private PurchaseReceipt purchase_receipt;

    public boolean isFree() {
        return free;
    }

    public PurchaseReceipt getPurchaseReceipt() {
        return purchase_receipt;
    }

    public static class PurchaseReceipt {

        /** In milliseconds. */
        private long purchased_at;

        public long getPurchasedAt() {
            return purchased_at;
        }
    }
}
