/*
 * Reads the signed-in user's id from default SharedPreferences and works out the upgrade status
 * from the purchase orders in the store.
 */
package com.qualadex.android;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.qualadex.android.model.PurchaseOrderAsset;

public class UserHelper {

    /** Set by whoever signs the user in; sign-in is not part of this project. */
    public static final String KEY_ACTIVE_USER = "key_active_user";

    public static int getActiveUser(Context context) {
        // 0 when no user is set, so callers that key data by user file it under 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_ACTIVE_USER, 0);
    }

    /** From the purchase orders in the store: an upgrade is any order that is not free. */
    public static UpgradeStatus getUpgradeStatus(Context context) {
        UpgradeStatus.Status status = UpgradeStatus.Status.NO_UPGRADE_AVAILABLE;
        for (PurchaseOrderAsset purchaseOrder : AssetHelper.loadPurchaseOrders(context.getContentResolver())) {
            // A paid order with a receipt returns UPGRADED at once; a paid order without one only
            // marks UPGRADE_AVAILABLE and the search goes on. Orders free, paid without receipt,
            // paid with receipt give UPGRADED; no orders, or only free ones, give
            // NO_UPGRADE_AVAILABLE.
            if (!purchaseOrder.isFree()) {
                if (purchaseOrder.getPurchaseReceipt() != null) {
                    return new UpgradeStatus(UpgradeStatus.Status.UPGRADED);
                }
                status = UpgradeStatus.Status.UPGRADE_AVAILABLE;
            }
        }
        return new UpgradeStatus(status);
    }

    public static class UpgradeStatus {

        public enum Status {
            NO_UPGRADE_AVAILABLE, UPGRADE_AVAILABLE, UPGRADED
        }

        public final Status status;

        /**
         * Package-private, so only code in this package builds a status.
         */
        UpgradeStatus(Status status) {
            this.status = status;
        }
    }
}
