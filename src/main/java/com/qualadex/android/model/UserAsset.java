/*
 * A user asset that records when the home share message was last shown, in seconds rather than the
 * milliseconds of a purchase receipt.
 */
package com.qualadex.android.model;

public class UserAsset extends BaseAsset {

    /** In seconds; 0 while the home share message was never shown. */
    private long last_shown_share_message;

    public long getLastShownShareMessage() {
        return last_shown_share_message;
    }

    public void setLastShownShareMessage(long lastShownShareMessage) {
        last_shown_share_message = lastShownShareMessage;
    }
}
