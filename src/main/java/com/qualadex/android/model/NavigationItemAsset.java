/*
 * A navigation item asset holding its order, icon id, destination, resource id and dashboard name.
 * Its CREATOR lets it travel in fragment arguments, where BaseFragment reads it.
 */
package com.qualadex.android.model;

public class NavigationItemAsset extends BaseAsset {

    /**
     * Parcels carry BaseAsset's JSON, so values changed through the setters travel too.
     */
    public static final Creator<NavigationItemAsset> CREATOR = creator(NavigationItemAsset.class);

    private int order;
    private int navigation_icon_id;
    private String navigation_destination;
    private int resource_id;
    private String dashboard_name;

    public int getOrder() {
        return order;
    }

    public int getNavigationIconId() {
        return navigation_icon_id;
    }

    public String getNavigationDestination() {
        return navigation_destination;
    }

    public void setNavigationDestination(String navigationDestination) {
        navigation_destination = navigationDestination;
    }

    public int getResourceId() {
        return resource_id;
    }

    public void setResourceId(int resourceId) {
        resource_id = resourceId;
    }

    public void setDashboardName(String dashboardName) {
        dashboard_name = dashboardName;
    }
}
