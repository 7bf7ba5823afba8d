/*
 * Wraps the AssetProvider content URIs in typed loads and saves. Each model asset is one row of
 * the assets table, holding its type, id, optional name and group_id, and the whole object as
 * JSON. loadAll and load query that table by type plus an extra selection and turn each row back
 * into a model with Gson. States are rows per user with an uploaded flag, and question counts are
 * rows of a date string and a count.
 */
package com.qualadex.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.UserProfileStateEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Reads and writes the store of AssetProvider: model assets as JSON rows, the active user's
 * profile states and the questions answered per day ("yyyy-MM-dd").
 */
public class AssetHelper {

    /**
     * Each URI's last segment is the table name that AssetProvider uses.
     */
    public static final Uri ASSETS = AssetProvider.uri("assets");
    public static final Uri STATES = AssetProvider.uri("states");
    public static final Uri QUESTIONS_ANSWERED = AssetProvider.uri("questions_answered");
    private static final Gson GSON = new Gson();

    /**
     * Reads the value of the product_var asset with that name. A string or a number comes back as
     * text, so 5 and "5" both give "5". An object or array comes back as its JSON text, and a JSON
     * null as "null". A missing asset or a missing value gives defaultValue.
     */
    public static String loadProductVar(Context context, String name, String defaultValue) {
        JsonObject productVar = load(context.getContentResolver(), JsonObject.class, "product_var", "name = ?", name);
        if (productVar == null || !productVar.has("value")) {
            return defaultValue;
        }
        JsonElement value = productVar.get("value");
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    public static UserAsset loadUser(Context context, int userId) {
        return load(context.getContentResolver(), UserAsset.class, "user", "id = ?", String.valueOf(userId));
    }

    /**
     * The user goes through assetValues, so its JSON needs an id; the provider's insert replaces a
     * row that clashes on a unique constraint.
     */
    public static void saveUser(Context context, UserAsset user) {
        context.getContentResolver().insert(ASSETS, assetValues("user", GSON.toJsonTree(user).getAsJsonObject()));
    }

    /**
     * With no selection the query is only type = ?; rows come in id order.
     */
    public static List<PurchaseOrderAsset> loadPurchaseOrders(ContentResolver resolver) {
        return loadAll(resolver, PurchaseOrderAsset.class, null, "purchase_order", null);
    }

    /**
     * The first free order in id order, or null when none is free.
     */
    public static PurchaseOrderAsset loadPurchaseOrderFree(ContentResolver resolver) {
        for (PurchaseOrderAsset purchaseOrder : loadPurchaseOrders(resolver)) {
            if (purchaseOrder.isFree()) {
                return purchaseOrder;
            }
        }
        return null;
    }

    public static AttachmentAsset loadAttachment(Context context, int id) {
        return load(context.getContentResolver(), AttachmentAsset.class, "attachment", "id = ?", String.valueOf(id));
    }

    public static DashboardWidgetAsset loadDashboardWidget(Context context, int id) {
        return load(context.getContentResolver(), DashboardWidgetAsset.class, "dashboard_widget", "id = ?", String.valueOf(id));
    }

    public static BaseAsset loadNavigationGroupByName(Context context, String name) {
        return load(context.getContentResolver(), BaseAsset.class, "navigation_group", "name = ?", name);
    }

    /**
     * The signal lets a caller cancel the running query; cancelling makes the query throw
     * OperationCanceledException.
     */
    public static List<NavigationItemAsset> loadNavigationItemsByGroupId(Context context, int groupId, CancellationSignal signal) {
        return loadAll(context.getContentResolver(), NavigationItemAsset.class, signal, "navigation_item", "group_id = ?", String.valueOf(groupId));
    }

    public static UserProfileConfigurationAsset loadUserProfileConfigurationAsset(Context context, String name) {
        return load(context.getContentResolver(), UserProfileConfigurationAsset.class, "user_profile_configuration", "name = ?", name);
    }

    /**
     * Only the calendar's day counts, as the format drops the time of day; the result is the first
     * matching row's count, or null when that day has no row.
     */
    public static QuestionsAnsweredCountState loadQuestionsAnsweredCountForDate(ContentResolver resolver, Calendar date, CancellationSignal signal) {
        String[] day = {DateFormatUtils.format(date, "yyyy-MM-dd")};
        try (Cursor cursor = resolver.query(QUESTIONS_ANSWERED, new String[]{"count"}, "date = ?", day, null, signal)) {
            return cursor.moveToFirst() ? new QuestionsAnsweredCountState(cursor.getInt(0)) : null;
        }
    }

    /** Questions answered per day, keyed "yyyy-MM-dd". */
    public static Map<String, Integer> loadQuestionsAnsweredCounts(Context context) {
        Map<String, Integer> counts = new HashMap<>();
        try (Cursor cursor = context.getContentResolver().query(QUESTIONS_ANSWERED, new String[]{"date", "count"}, null, null, null)) {
            while (cursor.moveToNext()) {
                // Each date is one key; if two rows shared a date, the later row read would win.
                counts.put(cursor.getString(0), cursor.getInt(1));
            }
        }
        return counts;
    }

    /**
     * Looks up the value for the active user, whose id is 0 when none is set; null when that user
     * has no row for the key.
     */
    public static UserProfileStateEntry loadUserProfileStateEntry(Context context, String key) {
        String[] args = {String.valueOf(UserHelper.getActiveUser(context)), key};
        try (Cursor cursor = context.getContentResolver().query(STATES, new String[]{"value"}, "user_id = ? AND key = ?", args, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            UserProfileStateEntry entry = new UserProfileStateEntry();
            entry.setKey(key);
            entry.setValue(cursor.getString(0));
            return entry;
        }
    }

    /** Saves the state for the active user, to be uploaded by SyncUtils. */
    public static void saveState(Context context, UserProfileStateEntry entry) {
        ContentValues values = new ContentValues();
        values.put("user_id", UserHelper.getActiveUser(context));
        values.put("key", entry.getKey());
        values.put("value", entry.getValue());
        // uploaded is written as 0 on every save, so a state saved again is pending upload again.
        values.put("uploaded", 0);
        context.getContentResolver().insert(STATES, values);
    }

    /**
     * Maps an asset to its assets row. id must be present and readable as an int; name and
     * group_id are null when missing. Example: type navigation_item with
     * {"id":4,"name":"quiz","group_id":2} gives type navigation_item, id 4, name quiz, group_id 2,
     * and the object's JSON text.
     */
    static ContentValues assetValues(String type, JsonObject asset) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("id", asset.get("id").getAsInt());
        values.put("name", asset.has("name") ? asset.get("name").getAsString() : null);
        values.put("group_id", asset.has("group_id") ? asset.get("group_id").getAsInt() : null);
        values.put("json", asset.toString());
        return values;
    }

    /**
     * Returns the row with the lowest id, or null when nothing matches; this query cannot be
     * cancelled.
     */
    private static <T> T load(ContentResolver resolver, Class<T> type, String assetType, String selection, String... args) {
        List<T> assets = loadAll(resolver, type, null, assetType, selection, args);
        return assets.isEmpty() ? null : assets.get(0);
    }

    private static <T> List<T> loadAll(ContentResolver resolver, Class<T> type, CancellationSignal signal,
                                       String assetType, String selection, String... args) {
        // assetType is always the first argument, matching type = ?, so the placeholders in
        // selection take args in order after it. Example: navigation_item with group_id = ? and
        // "3" gives type = ? AND group_id = ? with ["navigation_item", "3"].
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(assetType);
        // An explicit null array adds no arguments, just like an empty one.
        if (args != null) {
            Collections.addAll(selectionArgs, args);
        }
        List<T> assets = new ArrayList<>();
        // Sorted by id, so results come in a stable order.
        try (Cursor cursor = resolver.query(ASSETS, new String[]{"json"}, "type = ?" + (selection != null ? " AND " + selection : ""),
                selectionArgs.toArray(new String[0]), "id", signal)) {
            while (cursor.moveToNext()) {
                // Each row's JSON is read back into the requested class, so the class must fit the
                // stored shape of that type.
                assets.add(GSON.fromJson(cursor.getString(0), type));
            }
        }
        return assets;
    }
}
