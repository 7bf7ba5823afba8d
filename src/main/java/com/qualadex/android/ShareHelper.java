package com.qualadex.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.FlashcardShareData;
import com.qualadex.android.model.HomeShareData;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.WidgetSocialProofConfig;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Builds and shows the share prompts, starts the system share chooser, and records which app the
 * user picked.
 */
public class ShareHelper {

    public static final String ACTION_SHARE = "com.qualadex.emt.action_share";
    private static final String KEY_ANALYTICS_PROPERTIES = "key_analytics_properties";
    private static final String PREFS_HOME_SHARED_APP = "prefs_home_shared_app_";

    @Nullable
    public static FlashcardShareData getFlashcardShareData(@NonNull Context context) {

        // Load flashcard share data asset.
        String shareMessage = AssetHelper.loadProductVar(context, context.getString(R.string.flashcard_share_message), null);

        // Attempt to build share data from message.
        FlashcardShareData data = null;
        if (!TextUtils.isEmpty(shareMessage)) {
            // Gson throws on malformed JSON, and nothing here catches the exception.
            data = new Gson().fromJson(shareMessage, FlashcardShareData.class);
        }

        // Check message configuration.
        if (data != null) {
            // Null is returned when the url is empty, as the share link is built from it; a
            // configuration without a message text or sc is still used.
            if (TextUtils.isEmpty(data.url)) {
                data = null;
            }
        }

        return data;
    }

    @Nullable
    private static HomeShareData getHomeShareData(@NonNull Context context) {

        // Load home share data asset.
        String shareMessage = AssetHelper.loadProductVar(context, context.getString(R.string.home_share_message), null);

        // Attempt to build share data from message.
        HomeShareData data = null;
        if (!TextUtils.isEmpty(shareMessage)) {
            data = new Gson().fromJson(shareMessage, HomeShareData.class);
        }

        // Check message configuration.
        if (data != null) {
            // The modal is dropped when the url is empty, as its share link is built from it.
            if (TextUtils.isEmpty(data.url)) {
                data = null;
            }
        }

        return data;
    }

    /**
     * Called when the chooser's callback broadcast arrives; records the shared-asset event. A
     * missing extras bundle still produces an event, with an empty property map plus the share
     * method.
     */
    public static void onShareCompleted(@NonNull Context context, @NonNull Intent intent) {

        // Retrieve share properties from bundle if set.
        HashMap<String, String> shareProperties = null;
        String sharePackageName = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            shareProperties = (HashMap<String, String>) extras.getSerializable(KEY_ANALYTICS_PROPERTIES);
            // The chosen component is only present when the user actually picked a target. When it
            // is absent, a null package name is recorded under the share-method property.
            ComponentName componentName = (ComponentName) extras.get(Intent.EXTRA_CHOSEN_COMPONENT);
            if (componentName != null) {
                sharePackageName = componentName.getPackageName();
            }
        }

        // Construct analytics properties.
        if (shareProperties == null) {
            shareProperties = new HashMap<>();
        }

        // Record shared with property specifying app used.
        shareProperties.put(context.getString(R.string.property_share_method), sharePackageName);
        Analytics.getInstance().trackEvent(R.string.event_shared_asset, shareProperties);
    }

    public static void shareFlashcard(@NonNull Activity activity, @NonNull FlashcardShareData shareData, int flashcardAssetId, @NonNull HashMap<String, String> shareProperties) {

        Uri uri = ShareHelper.buildFlashcardShareUri(shareData.url, shareData.sc, flashcardAssetId);
        // For example, message "Study this", url base and sc "abc" with id 42 produce "Study this:
        // base?sc=abc&fid=42".
        String message = shareData.message_text + ": " + uri.toString();

        startShareChooserIntent(activity, message, activity.getString(R.string.share_flashcard), shareProperties);
    }

    public static void checkHomeShareMessage(@NonNull Activity activity) {

        // The behavior is as follows:
        // - The free purchase order timestamp starts a period of {message_delay}
        //   days. During that time, the user shouldn't be shown this message.
        // - When that time has passed, the modal asking the user to share
        //   the app is shown and the time it was shown is recorded.
        //     - If the user taps "Share", we save a flag keyed on that user
        //       indicating that the app was shared and the modal won't be
        //       shown again.
        // - When a period of {message_interval} days has passed since the
        //   modal was last shown (and the user hasn't shared), the modal
        //   can be shown again.

        final UserAsset user = AssetHelper.loadUser(activity, UserHelper.getActiveUser(activity));
        if (user == null) {
            return;
        }

        // Check if we've already shared our app with this user.
        final String key = PREFS_HOME_SHARED_APP + user.getId();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean shared = prefs.getBoolean(key, false);
        if (shared) {
            return;
        }

        // Load home share data.
        final HomeShareData data = getHomeShareData(activity);
        if (data == null) {
            return;
        }

        // Zero means the modal has never been shown to this user, so the delay period applies
        // instead of the interval.
        if (user.getLastShownShareMessage() == 0) {

            // We haven't shared any message to this user yet. Check
            // if our delay period has passed. This is used to prevent
            // us from showing the modal when the app is first used.
            // Load the free purchase order to get the timestamp used
            // as the start of the delay period.
            final PurchaseOrderAsset purchaseOrderFree = AssetHelper.loadPurchaseOrderFree(activity.getContentResolver());
            if (purchaseOrderFree == null || purchaseOrderFree.getPurchaseReceipt() == null) {
                // We can't load the receipt to check the timestamp.
                return;
            }

            // Converts days to milliseconds; DAY_IN_MILLIS is a long, so the product stays in
            // 64-bit range.
            final long delayMillis = data.message_delay * DateUtils.DAY_IN_MILLIS;
            // Compared directly against currentTimeMillis, so the receipt timestamp is treated as
            // milliseconds. The shown-time that showHomeShareMessage records is in seconds instead.
            final long receiptTimestamp = purchaseOrderFree.getPurchaseReceipt().getPurchasedAt();
            final long receiptDelta = System.currentTimeMillis() - receiptTimestamp;
            if (receiptDelta <= delayMillis) {
                // The delay period hasn't passed, so we won't show yet.
                return;
            } else {
                // The delay period has passed. Show the message.
                showHomeShareMessage(activity, data, user);
                return;
            }
        }

        // We've already shown our share message since first starting
        // the delay period. Check if our interval period has passed
        // so we can show the message again.
        final long recurringMillis = data.message_interval * DateUtils.DAY_IN_MILLIS;
        // The last-shown time is stored in seconds (see showHomeShareMessage), so it is converted
        // to milliseconds before comparing.
        final long lastShown = TimeUnit.SECONDS.toMillis(user.getLastShownShareMessage());
        final long lastShownDelta = System.currentTimeMillis() - lastShown;
        if (lastShownDelta <= recurringMillis) {
            // The interval period hasn't passed.
            return;
        } else {
            // The interval period has passed. Show message again.
            showHomeShareMessage(activity, data, user);
        }
    }

    private static void showHomeShareMessage(@NonNull final Activity activity,
                                             @NonNull final HomeShareData data,
                                             @NonNull final UserAsset user) {

        Debug.v();

        // Build modal data and show.
        final AttachmentAsset attachment = AssetHelper.loadAttachment(activity, data.attachment_id);
        new CustomDialogFragment.Builder(activity)
                .setIconUrl(attachment != null ? Utils.getImagePreviewUrl(activity, attachment, 1) : null)
                .setIconSize(R.dimen.dialog_icon_size_large)
                .setTitle(data.title)
                .setTitleSize(R.dimen.dialog_title_size_large)
                .setSubTitle(data.text)
                .setPositiveButton(data.button_text, (dialog, which) -> {

                    // Build and show share options for this modal.
                    Uri uri = ShareHelper.buildShareUri(data.url, data.sc);
                    // Unlike the flashcard and social-proof messages, there is no space after the
                    // colon here.
                    String message = data.message_text + ":" + uri.toString();

                    // Build refer through analytics properties.
                    HashMap<String, String> analyticsProperties = new HashMap<>();
                    analyticsProperties.put(activity.getString(R.string.property_source), activity.getString(R.string.value_refer_message));
                    startShareChooserIntent(activity, message, activity.getString(R.string.share_this_app), analyticsProperties);

                    // Save flag indicating this message has been shared.
                    final String key = PREFS_HOME_SHARED_APP + user.getId();
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(key, true);
                    editor.apply();
                })
                .setNeutralButton(R.string.not_right_now, (dialog, which) -> {
                    // Just close out the modal.
                    dialog.dismiss();
                })
                .create()
                .show();

        // Record when this message was displayed.
        user.setLastShownShareMessage(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        AssetHelper.saveUser(activity, user);

        // Track modal viewed event.
        HashMap<String, String> analyticsProperties = new HashMap<>();
        analyticsProperties.put(activity.getString(R.string.property_modal_title), data.title);
        analyticsProperties.put(activity.getString(R.string.property_modal_text), data.text);
        analyticsProperties.put(activity.getString(R.string.property_modal_type), activity.getString(R.string.value_share));
        Analytics.getInstance().trackEvent(R.string.event_viewed_modal, analyticsProperties);
    }

    public static void showSocialProofShareMessage(@NonNull Activity activity, @NonNull WidgetSocialProofConfig socialProofConfig) {
        // Build and show confirmation dialog.
        CustomDialogFragment dialog = new CustomDialogFragment.Builder(activity)
                .setTitle(socialProofConfig.social_proof_share_title)
                .setTitleSize(R.dimen.dialog_title_size_large)
                .setPositiveButton(socialProofConfig.social_proof_share_text, (shareDialog, which) -> {

                    // Build refer through analytics properties.
                    HashMap<String, String> analyticsProperties = new HashMap<>();
                    analyticsProperties.put(activity.getString(R.string.property_source), activity.getString(R.string.value_social_proof));

                    Uri uri = buildShareUri(socialProofConfig.social_proof_share_url, socialProofConfig.social_proof_share_sc);
                    startShareChooserIntent(activity, socialProofConfig.social_proof_share_description + " : " + uri.toString(), activity.getString(R.string.share_this_app), analyticsProperties);
                })
                .setNeutralButton(R.string.not_right_now, (notNowDialog, which) -> {
                    // Just close out the modal.
                    notNowDialog.dismiss();
                })
                .create();
        dialog.show();
    }

    private static void startShareChooserIntent(@NonNull Activity activity, @NonNull String message, @NonNull String title, @NonNull HashMap<String, String> analyticsProperties) {

        // Build share intent.
        Intent shareIntent = new ShareCompat.IntentBuilder(activity)
                .setType("text/plain")
                .setText(message)
                .getIntent();

        // Build share completed action to track analytics.
        Intent receiverIntent = new Intent(activity, AppReceiver.class);
        receiverIntent.setAction(ACTION_SHARE);
        receiverIntent.putExtra(KEY_ANALYTICS_PROPERTIES, analyticsProperties);
        // Request code 0 with FLAG_UPDATE_CURRENT means every share reuses one PendingIntent. Each
        // call replaces its extras, so the callback carries the properties of the most recent
        // share. It is mutable so that the chooser can fill in the chosen component.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Construct share chooser intent, on completion will send out intent to our app receiver.
        Intent chooserIntent = Intent.createChooser(shareIntent, title, pendingIntent.getIntentSender());

        // Validate that we have an activity to handle this intent before starting it.
        if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(chooserIntent);
        }
    }

    private static Uri buildFlashcardShareUri(@NonNull String url, @NonNull String sc, int flashcardAssetId) {
        // The flashcard id is appended after sc, so the query reads sc first and then fid.
        return buildShareUri(url, sc).buildUpon()
                .appendQueryParameter("fid", String.valueOf(flashcardAssetId))
                .build();
    }

    private static Uri buildShareUri(@NonNull String url, @NonNull String sc) {
        // appendQueryParameter encodes the value, so sc may contain reserved characters.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("sc", sc)
                .build();
    }
}
