/*
 * Checks ShareHelper's share flows inside a Robolectric MainActivity: the flashcard share message,
 * when the home share dialog appears and what it sends, the social proof share, and the recording
 * of the app picked in the chooser. setUp gives plain-text ACTION_SEND an outside handler so a
 * chooser can be started. Each test launches MainActivity through TestData, triggers a share, then
 * reads the started chooser's inner intent through sharedText. Assets changed with putAsset and
 * editAsset switch the configuration off, and the Analytics log read by tracked shows whether the
 * modal was viewed.
 */
package com.qualadex.android;

import static com.qualadex.android.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;

import com.qualadex.android.model.WidgetSocialProofConfig;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000), used to move timestamps back by whole days.
     */
    private static final long DAY = 86400000L;

    private MainActivity activity;

    @Before
    public void setUp() {
        // Registers the handler package that the last test reports as the chosen app and expects
        // as share_method.
        addHandler(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.chat");
    }

    /** The text of the share chooser that was started. */
    private String sharedText() {
        // getNextStartedActivity takes the intent off Robolectric's list of started activities, so
        // each call returns the next one. The text sits in the intent wrapped under EXTRA_INTENT,
        // not in the chooser itself. If nothing was started, the chooser is null and this throws.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Clicks the positive button of the newest dialog, then runs the main looper so that work
     * posted by the click, such as starting the chooser, is done before the caller reads it.
     */
    private void clickPositive() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void flashcardShareSendsTheMessageWithTheFlashcardsId() {
        activity = launch(null).get();
        // The expected text is the configured message followed by the app URL with sc=flashcard
        // and fid=42 as query parameters, so the id passed here ends up in the link.
        ShareHelper.shareFlashcard(activity, ShareHelper.getFlashcardShareData(app()), 42, new HashMap<>());
        assertEquals("Study this flashcard: https://qualadex.com/app?sc=flashcard&fid=42", sharedText());

        // Blanking the URL of product_var 2 is enough for getFlashcardShareData to return null.
        editAsset("product_var", 2, "https://qualadex.com/app", "");
        assertNull(ShareHelper.getFlashcardShareData(app()));
        // The whole asset is replaced here, with an empty message_text and url.
        putAsset("product_var", "{\"id\":2,\"name\":\"flashcard_share_message\",\"value\":{\"message_text\":\"\",\"url\":\"\"}}");
        assertNull(ShareHelper.getFlashcardShareData(app()));
        // editAsset reads the JSON as stored now, so this rename applies to the asset put just
        // above, and the name no longer matches flashcard_share_message.
        editAsset("product_var", 2, "flashcard_share_message", "other");
        assertNull(ShareHelper.getFlashcardShareData(app()));
    }

    /**
     * Signs in user 3 with a share-message history and a free purchase order, then launches
     * MainActivity. A negative lastShownDaysAgo stores 0, meaning never shown. Example: with 8,
     * the stored value is (now − 8 × DAY) / 1000, in seconds.
     */
    private void user(long lastShownDaysAgo, long receiptDaysAgo) {
        signIn(3);
        long now = System.currentTimeMillis();
        // last_shown_share_message is stored in seconds, which is why the value is divided by 1000
        // here and multiplied by 1000 when it is read back in the test below.
        putAsset("user", "{\"id\":3,\"last_shown_share_message\":" + (lastShownDaysAgo < 0 ? 0 : (now - lastShownDaysAgo * DAY) / 1000) + "}");
        // purchased_at stays in milliseconds, unlike the seconds used above.
        putAsset("purchase_order", "{\"id\":1,\"free\":true,\"purchase_receipt\":{\"purchased_at\":" + (now - receiptDaysAgo * DAY) + "}}");
        // Clears the log so that tracked only sees events from the launch below, not from an
        // earlier user() call in the same test.
        ShadowLog.clear();
        activity = launch(null).get();
    }

    @Test
    public void homeShareIsShownAfterTheDelayAndSharesTheApp() {
        // Never shown, with a receipt 4 days old: the modal appears on launch.
        user(-1, 4);
        assertTrue(tracked("Viewed Modal", "modal_type=share", "modal_title=Enjoying the app?"));
        // Showing the modal stamps the user's last-shown time. The check accepts any stamp from
        // the last 60 seconds.
        assertTrue(AssetHelper.loadUser(app(), 3).getLastShownShareMessage() * 1000 > System.currentTimeMillis() - 60000);
        clickPositive();
        assertEquals("I study with this app:https://qualadex.com/app?sc=home", sharedText());

        user(30, 30);
        assertFalse(tracked("Viewed Modal"));
    }

    @Test
    public void homeShareWaitsForTheDelayThenTheInterval() {
        // Only 2 days after the receipt, no modal. Together with the 4 days that show it in the
        // test above, this puts the delay between 2 and 4 days.
        user(-1, 2);
        assertFalse(tracked("Viewed Modal"));
        // Last shown 6 days ago gives no modal and 8 days ago gives one, so the repeat interval
        // lies between 6 and 8 days.
        user(6, 30);
        assertFalse(tracked("Viewed Modal"));
        user(8, 30);
        assertTrue(tracked("Viewed Modal"));
        // Blanking the URL of product_var 3 switches the home share off, even at 8 days.
        editAsset("product_var", 3, "https://qualadex.com/app", "");
        user(8, 30);
        assertFalse(tracked("Viewed Modal"));
        // User 4 has a purchase order with no purchase_receipt, and there is no user asset written
        // for it; no modal is expected.
        signIn(4);
        putAsset("purchase_order", "{\"id\":1,\"free\":true}");
        ShadowLog.clear();
        launch(null);
        assertFalse(tracked("Viewed Modal"));
    }

    @Test
    public void socialProofSharesTheDescription() {
        activity = launch(null).get();
        // Only the description, the URL and the sc value reach the shared text, as "description :
        // url?sc=value". The title and the button text stay out of it.
        WidgetSocialProofConfig config = new WidgetSocialProofConfig();
        config.social_proof_share_title = "Join 10,000 students";
        config.social_proof_share_text = "Share";
        config.social_proof_share_url = "https://qualadex.com/app";
        config.social_proof_share_sc = "proof";
        config.social_proof_share_description = "Study with me";
        ShareHelper.showSocialProofShareMessage(activity, config);
        // Runs posted work so that the dialog exists before clickPositive looks for the newest
        // one.
        idle();
        clickPositive();
        assertEquals("Study with me : https://qualadex.com/app?sc=proof", sharedText());
    }

    @Test
    public void theAppPickedIsRecordedWithTheShareProperties() throws Exception {
        activity = launch(null).get();
        HashMap<String, String> properties = new HashMap<>();
        properties.put("flashcard_id", "42");
        ShareHelper.shareFlashcard(activity, ShareHelper.getFlashcardShareData(app()), 42, properties);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser was started with an IntentSender that it fires once the user picks an app.
        // The test fires it by hand below.
        IntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // What the chooser does once an app is picked.
        callback.sendIntent(app(), 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.chat", "Share")), null, null);
        // Lets the callback's delivery run before the log is checked.
        idle();
        // The event carries the properties passed to shareFlashcard, plus share_method set to the
        // package of the chosen component.
        assertTrue(tracked("Shared Asset", "flashcard_id=42", "share_method=com.example.chat"));
    }
}
