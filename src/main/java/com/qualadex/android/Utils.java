/*
 * Small helpers shared across screens: preview image URLs sized to the screen, drawables looked up
 * by name, deeplinks that carry a whole navigation item as JSON, and unwrapping a context to its
 * Activity.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;

public class Utils {

    public static final String DEEPLINK_SCHEME = "qualadex";

    /** The attachment's url asking for a preview 1/size of the screen wide; null without a url. */
    public static String getImagePreviewUrl(Context context, AttachmentAsset attachment, int size) {
        if (TextUtils.isEmpty(attachment.getUrl())) {
            return null;
        }
        // Integer division: a 1080-pixel-wide screen with size 3 asks for width 360, added as a
        // width query parameter after any existing ones.
        int width = context.getResources().getDisplayMetrics().widthPixels / size;
        return Uri.parse(attachment.getUrl()).buildUpon().appendQueryParameter("width", String.valueOf(width)).build().toString();
    }

    /** The id of the drawable with that name, or 0 when there is none. */
    public static int getResourceDrawableFromString(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static Uri createDeeplinkUri(NavigationItemAsset navigationItem) {
        // The Uri builder encodes the item's JSON, and getQueryParameter in parseDeeplinkUri
        // decodes it again.
        return new Uri.Builder().scheme(DEEPLINK_SCHEME).authority("navigation")
                .appendQueryParameter("item", new Gson().toJson(navigationItem)).build();
    }

    /** The navigation item of a deeplink made by createDeeplinkUri, or null for any other uri. */
    public static NavigationItemAsset parseDeeplinkUri(Uri uri) {
        // Only the scheme is checked, not the authority; with the scheme but no item parameter,
        // Gson is given null and returns null.
        if (uri == null || !DEEPLINK_SCHEME.equals(uri.getScheme())) {
            return null;
        }
        return new Gson().fromJson(uri.getQueryParameter("item"), NavigationItemAsset.class);
    }

    public static Activity getActivity(Context context) {
        // Activity is itself a ContextWrapper, so the check sits inside the loop; the walk follows
        // base contexts until it reaches one that is not a wrapper, such as an Application's base,
        // and then gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Passes the name of the dashboard that a destination is opened from on to that destination. */
    public static void copyDashboardNameBundleExtra(NavigationItemAsset from, NavigationItemAsset to) {
        // A null source leaves the target's dashboard name untouched.
        if (from != null) {
            to.setDashboardName(from.getName());
        }
    }
}
