/*
 * The social proof widget's share title, text, url, sc and description, filled by Gson.
 */
package com.qualadex.android.model;

public class WidgetSocialProofConfig {
    public String social_proof_share_title;
    public String social_proof_share_text;
    public String social_proof_share_url;
    public String social_proof_share_sc;
    public String social_proof_share_description;
}
