/*
 * Gson fills these fields by their exact names, so the JSON must use camelCase keys for the nested
 * assets and the flag and snake_case keys for the rest. Nested assets are parsed directly, not
 * through parcels.
 */
package com.qualadex.android.model;

/** The activity tracker widget's configuration, from its dashboard widget asset. */
public class WidgetActivityTrackerConfig {
    public NavigationItemAsset quickStartNavItem;
    public boolean rateLimitVisible;
    public String rate_limit_questions_remaining_text;
    public AttachmentAsset rateLimitBackgroundAttachmentAsset;
    public String rate_limit_resume_button_text;
    public String rate_limit_unlock_button_text;
    public int rate_limit_category_type_id;
    public PurchaseOrderAsset rateLimitPurchaseOrderAsset;
    public int[] today_suggested_goals;
}
