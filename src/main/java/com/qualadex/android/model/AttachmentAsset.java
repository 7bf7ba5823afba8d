/*
 * An asset that adds one url field, filled from its JSON by Gson.
 */
package com.qualadex.android.model;

public class AttachmentAsset extends BaseAsset {

    private String url;

    public String getUrl() {
        return url;
    }
}
