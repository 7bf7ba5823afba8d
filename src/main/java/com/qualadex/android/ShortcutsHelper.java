/*
 * Rebuilds the launcher's dynamic shortcuts from the navigation items of the group named
 * "shortcuts", replacing the whole set on each call. Nothing happens below API level N_MR1 or when
 * no ShortcutManager is returned. Each item becomes one shortcut, keyed by the item's ID and
 * labelled with its name, whose intent carries ACTION and the item's deeplink URI.
 */
package com.qualadex.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.NonNull;

import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.List;

public class ShortcutsHelper {

    public static final String ACTION = "com.qualadex.emt.shortcuts";

    public static void updateShortcuts(@NonNull Context context) {

        Debug.v();

        // Ensure that the shortcuts manager is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {

                // The list is passed to setDynamicShortcuts even when the group is missing, so an
                // absent group leaves the list empty and clears any existing dynamic shortcuts.
                List<ShortcutInfo> shortcutList = new ArrayList<>();

                // Load shortcut navigation group.
                BaseAsset item = AssetHelper.loadNavigationGroupByName(context, "shortcuts");
                if (item != null) {

                    // Iterate over each navigation item and add as a shortcut.
                    List<NavigationItemAsset> navigationItems = AssetHelper.loadNavigationItemsByGroupId(context, item.getId(), null);
                    for (NavigationItemAsset navigationItem : navigationItems) {

                        Debug.v("Creating shortcut for navigation item: %s", navigationItem);

                        String id = String.valueOf(navigationItem.getId());
                        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id);
                        builder.setShortLabel(navigationItem.getName());
                        // Only a positive order sets a rank; an order of 0 or less keeps the
                        // builder's default rank.
                        if (navigationItem.getOrder() > 0) {
                            builder.setRank(navigationItem.getOrder());
                        }

                        // Attempt to set the icon for this shortcut.
                        int iconId = navigationItem.getNavigationIconId();
                        if (iconId != 0) {
                            // The drawable is looked up by name, e.g. icon ID 7 gives
                            // "nav_icon_7"; a lookup result of 0 is skipped, so that shortcut gets
                            // no icon.
                            String iconString = "nav_icon_" + iconId;
                            int drawable = Utils.getResourceDrawableFromString(context, iconString);
                            if (drawable != 0) {
                                builder.setIcon(Icon.createWithResource(context, drawable));
                            }
                        }

                        // Set the intent with the actual deeplink for this navigation item.
                        Intent intent = new Intent(ACTION, Utils.createDeeplinkUri(navigationItem));
                        builder.setIntent(intent);
                        shortcutList.add(builder.build());
                    }
                }

                // Update the app shortcuts.
                shortcutManager.setDynamicShortcuts(shortcutList);
            }
        }

    }
}
