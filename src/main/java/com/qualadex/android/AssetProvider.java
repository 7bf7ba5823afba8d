/*
 * Backs all app data with one SQLite database, opened through SQLiteOpenHelper and built on its
 * first use. For query, insert, update and delete, a URI's last path segment names the table, and
 * the caller's selection is passed through unchanged. The first open runs every statement of
 * schema.sql and inserts each object of content.json's top-level array as an assets row through
 * AssetHelper.assetValues.
 */
package com.qualadex.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's store: one SQLite database, one table for each path. The tables come from
 * assets/schema.sql and the product's content from assets/content.json, on first create.
 */
public class AssetProvider extends ContentProvider {

    /**
     * uri() builds every address from this, so it must match the authority the provider is
     * registered under.
     */
    public static final String AUTHORITY = "com.qualadex.emt.provider";

    private SQLiteOpenHelper mHelper;

    public static Uri uri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database only on the first getReadableDatabase or
        // getWritableDatabase, so the schema and content load on the first query or write, not in
        // this onCreate.
        mHelper = new SQLiteOpenHelper(getContext(), "qualadex.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // SQLiteOpenHelper runs this inside a transaction, so a failing statement or asset
                // leaves no half-built database and creation runs again on the next open.
                // Statements are split at every semicolon, so no statement may contain one in its
                // text.
                for (String statement : read("schema.sql").split(";")) {
                    if (!statement.trim().isEmpty()) {
                        db.execSQL(statement);
                    }
                }
                // content.json must be a top-level array of objects, each with a string type and
                // an id; insertOrThrow stops creation on a row it cannot insert.
                for (JsonElement element : JsonParser.parseString(read("content.json")).getAsJsonArray()) {
                    JsonObject asset = element.getAsJsonObject();
                    db.insertOrThrow("assets", null, AssetHelper.assetValues(asset.get("type").getAsString(), asset));
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private String read(String asset) {
        try (InputStream in = getContext().getAssets().open(asset); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            return scanner.useDelimiter("\\A").next();
        } catch (IOException e) {
            // A missing asset ends in IllegalStateException, which fails the database creation.
            throw new IllegalStateException("Cannot read " + asset, e);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // groupBy and having are always null; sortOrder becomes the ORDER BY.
        return mHelper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // CONFLICT_REPLACE deletes a row that clashes on a unique or primary key and inserts the
        // new one; a failed insert returns -1, which is appended to the URI as it is.
        long row = mHelper.getWritableDatabase().insertWithOnConflict(uri.getLastPathSegment(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, row);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows deleted; a null selection deletes every row of the table.
        return mHelper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }
}
