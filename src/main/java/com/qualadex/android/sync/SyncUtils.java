/*
 * Sends user profile states to the server in one batch. A single background thread reads every row
 * of AssetHelper.STATES with uploaded = 0 and posts them as a JSON array; only after a 2xx reply
 * does it flag each sent row as uploaded. Because one thread runs all uploads, calls made in quick
 * succession run one after another and never overlap.
 */
package com.qualadex.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Uploads to the app's server, whose address is the setting R.string.api_base_url. */
public class SyncUtils {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /** Off the main thread, posts the user profile states not yet uploaded and marks them uploaded. */
    public static void uploadUserProfileStates(Context context) {
        // The task can outlive the caller, so it holds the application context rather than the
        // caller's.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            JsonArray states = new JsonArray();
            try (Cursor cursor = appContext.getContentResolver().query(AssetHelper.STATES,
                    new String[]{"user_id", "key", "value"}, "uploaded = 0", null, null)) {
                while (cursor.moveToNext()) {
                    JsonObject state = new JsonObject();
                    state.addProperty("user_id", cursor.getInt(0));
                    state.addProperty("key", cursor.getString(1));
                    state.addProperty("value", cursor.getString(2));
                    states.add(state);
                }
            }
            // When nothing is waiting, no request is made at all.
            if (states.isEmpty()) {
                return;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(appContext.getString(R.string.api_base_url) + "/user_profile_states").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(states.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                // Any 2xx code counts as success: 204 / 100 is 2, while 304 gives 3 and 500 gives
                // 5. After a failure the rows keep uploaded = 0, so the next call sends them
                // again.
                if (code / 100 != 2) {
                    Debug.v("Upload of user profile states failed: HTTP %d", code);
                    return;
                }
            } catch (IOException e) {
                Debug.v("Upload of user profile states failed: %s", e);
                return;
            }
            // Each row is matched on user_id, key and value exactly as sent; getAsString turns the
            // numeric user_id back into a string for the selection arguments.
            ContentValues uploaded = new ContentValues();
            uploaded.put("uploaded", 1);
            for (int i = 0; i < states.size(); i++) {
                JsonObject state = states.get(i).getAsJsonObject();
                // A value changed since it was read stays to be uploaded.
                appContext.getContentResolver().update(AssetHelper.STATES, uploaded, "user_id = ? AND key = ? AND value = ?",
                        new String[]{state.get("user_id").getAsString(), state.get("key").getAsString(), state.get("value").getAsString()});
            }
        });
    }
}
