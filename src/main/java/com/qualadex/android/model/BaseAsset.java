/*
 * Gives every asset an id and a name, and does parceling and toString through Gson. Subclasses
 * therefore only declare fields named as their JSON keys, plus a CREATOR made by creator().
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * A model asset, kept in the store as a Gson JSON row keyed by type and id. Parcels carry the same
 * JSON.
 */
public class BaseAsset implements Parcelable {

    protected int id;
    protected String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // toJson uses the runtime class, so a subclass's fields are written too.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public String toString() {
        // A UserAsset, for example, prints as UserAsset followed by its JSON object.
        return getClass().getSimpleName() + new Gson().toJson(this);
    }

    @SuppressWarnings("unchecked")
    static <T> Creator<T> creator(Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                return new Gson().fromJson(source.readString(), type);
            }

            @Override
            public T[] newArray(int size) {
                // Reflection builds an array of the real element type, because a generic T[]
                // cannot be created directly.
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
