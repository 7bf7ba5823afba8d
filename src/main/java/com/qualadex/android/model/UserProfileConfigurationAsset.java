/*
 * An asset with no fields of its own beyond BaseAsset's id and name.
 */
package com.qualadex.android.model;

public class UserProfileConfigurationAsset extends BaseAsset {
}
