/*
 * Hosts the fragment container and picks its screen: the navigation item carried by a deeplink
 * intent, or else the first item of the home navigation group. A new intent sent to a running
 * instance replaces the screen the same way. Each creation also refreshes the share prompt and the
 * launcher shortcuts.
 */
package com.qualadex.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;

/** Shows the dashboard, or the destination of a deeplink (shortcuts, notifications). */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager restores the shown fragment, so showing it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            showDestination(getIntent());
        }
        ShareHelper.checkHomeShareMessage(this);
        ShortcutsHelper.updateShortcuts(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest deeplink.
        setIntent(intent);
        showDestination(intent);
    }

    private void showDestination(Intent intent) {
        NavigationItemAsset navigationItem = Utils.parseDeeplinkUri(intent.getData());
        if (navigationItem == null) {
            // The first item of the "home" navigation group: the dashboard.
            BaseAsset home = AssetHelper.loadNavigationGroupByName(this, "home");
            // loadAll sorts by id, so this is the item with the lowest id in the group.
            navigationItem = AssetHelper.loadNavigationItemsByGroupId(this, home.getId(), null).get(0);
        }
        FragmentFactory.setFragment(this, navigationItem);
    }
}
