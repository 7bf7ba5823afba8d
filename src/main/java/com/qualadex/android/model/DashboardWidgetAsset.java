/*
 * A dashboard widget asset with its type, its icon url, and an unparsed config object that each
 * widget's loader maps to its own class, such as WidgetActivityTrackerConfig.
 */
package com.qualadex.android.model;

import com.google.gson.JsonObject;

public class DashboardWidgetAsset extends BaseAsset {

    public static final Creator<DashboardWidgetAsset> CREATOR = creator(DashboardWidgetAsset.class);

    private String widget_type;
    private String icon_attachment_url;
    /** The widget's own configuration, read by its loader. */
    private JsonObject config;

    public String getWidgetType() {
        return widget_type;
    }

    public String getIconAttachmentUrl() {
        return icon_attachment_url;
    }

    public JsonObject getConfig() {
        return config;
    }
}
