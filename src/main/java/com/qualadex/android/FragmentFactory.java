package com.qualadex.android;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.qualadex.android.fragment.StandInFragment;
import com.qualadex.android.fragment.WidgetActivityTrackerFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

/** Shows destinations in MainActivity's fragment container. */
public class FragmentFactory {

    public static void setFragment(Activity activity, NavigationItemAsset navigationItem) {
        Fragment fragment;
        // Only the exact destination "dashboard" loads a widget, by the item's resource id; a
        // missing widget asset is passed on as null.
        if ("dashboard".equals(navigationItem.getNavigationDestination())) {
            fragment = WidgetActivityTrackerFragment.newInstance(navigationItem,
                    AssetHelper.loadDashboardWidget(activity, navigationItem.getResourceId()));
        } else {
            fragment = StandInFragment.newInstance(navigationItem.getNavigationDestination());
        }
        show(activity, fragment);
    }

    /** Billing is not part of this project: the stand-in screen answers that nothing was bought. */
    public static void showUpgradeScreen(Context context, PurchaseOrderAsset purchaseOrder, String source, String sourceId) {
        // Utils.getActivity unwraps the context to its Activity; the text is upgrade_not_purchased
        // with source filled in.
        show(Utils.getActivity(context), StandInFragment.newInstance(context.getString(R.string.upgrade_not_purchased, source)));
    }

    public static void showUpgradeScreen(Context context, String source, String sourceId) {
        showUpgradeScreen(context, null, source, sourceId);
    }

    private static void show(Activity activity, Fragment fragment) {
        // The cast needs a FragmentActivity, which MainActivity is.
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment);
        // The first fragment goes in without a back-stack entry, so Back from it leaves the
        // activity; later ones pop back to the screen before.
        if (fragmentManager.findFragmentById(R.id.fragment_container) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
