/*
 * Checks the activity tracker widget on MainActivity's dashboard: the today card's count against
 * the goal, the rate-limit card, the date calendar, the goal editor dialog, and the tap that
 * starts a quick start. Each test seeds answered counts, goals or asset edits through TestData.
 * start() launches a fresh MainActivity and keeps it in the field that text(), statusIcon() and
 * shownScreen read. Calling start() again after changing data binds the widget from the new data,
 * which is why several tests relaunch mid-way.
 */
package com.qualadex.android;

import static com.qualadex.android.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Calendar;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The activity tracker widget, as MainActivity shows it on the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class WidgetActivityTrackerTest {

    private MainActivity activity;

    private MainActivity start() {
        activity = launch(null).get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads, through Robolectric's shadow, the drawable resource id the status icon was created
     * from.
     */
    private int statusIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void todayCardShowsTheCountAgainstTheGoal() {
        answered(0, 15);
        start();
        assertEquals("15", text(R.id.progress_number));
        // With no goal set, the goal line is hidden and the ring has no content description.
        assertEquals(View.GONE, activity.findViewById(R.id.detail_title).getVisibility());
        assertNull(activity.findViewById(R.id.progress_ring).getContentDescription());

        StudyGoalHelper.setUserStudyGoal(app(), 20, false);
        start();
        // 15 of a goal of 20 gives 75%, read out as the ring's description.
        assertEquals("75%", activity.findViewById(R.id.progress_ring).getContentDescription());
        assertEquals("Goal: 20 questions", text(R.id.detail_title));
        assertEquals(R.drawable.icon_radio_unselected, statusIcon());

        answered(0, 20);
        start();
        // Reaching 20 of 20 switches the icon from unselected to correct.
        assertEquals(R.drawable.icon_radio_correct, statusIcon());
    }

    @Test
    public void rateLimitCardResumesWithCreditsAndUnlocksWithout() {
        // Switches the rate-limit card on by editing the flag in the JSON of dashboard widget 1.
        editAsset("dashboard_widget", 1, "\"rateLimitVisible\":false", "\"rateLimitVisible\":true");
        answered(0, 5);
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rate_limit_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_card).getVisibility());
        // 5 answered leaves 15, which is 20 free questions a day minus 5.
        assertEquals("15", text(R.id.count));
        assertEquals("free questions left today", text(R.id.text));
        assertEquals("Resume", text(R.id.button));
        activity.findViewById(R.id.button).performClick();
        assertEquals("internal_rete_limit_questions", shownScreen(activity));
        assertTrue(tracked("Selected Rate Limit Widget", "destination=flashcard_categories", "widget_id=1", "dashboard_title=Home"));

        // 25 answered would be 20 − 25 = −5, but the card shows 0 and switches its button to
        // Unlock.
        answered(0, 25);
        start();
        assertEquals("0", text(R.id.count));
        assertEquals("Unlock", text(R.id.button));
        activity.findViewById(R.id.button).performClick();
        assertEquals("Upgrade from rate_limit_widget: not purchased", shownScreen(activity));
        assertTrue(tracked("Selected Rate Limit Widget", "destination=purchase_order", "destination_id=2"));
    }

    @Test
    public void calendarSelectsPastDaysAndLoadsEarlierWeeks() {
        answered(1, 7);
        start();
        RecyclerView calendar = activity.findViewById(R.id.recycler_view);
        assertEquals(14, calendar.getAdapter().getItemCount());
        // Position 1 is yesterday, as the date title checked below shows.
        calendar.findViewHolderForAdapterPosition(1).itemView.performClick();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(DateFormatUtils.format(yesterday, "MMMM d"), text(R.id.date_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reset).getVisibility());
        // The count of 7 is shown padded to two digits.
        assertEquals("07", text(R.id.progress_number));
        // A past day's card is disabled and flat, with elevation 0, so it cannot be tapped to
        // start practice.
        assertFalse(activity.findViewById(R.id.progress_card).isEnabled());
        assertEquals(0f, ((CardView) activity.findViewById(R.id.progress_card)).getCardElevation(), 0f);

        // Reset returns to today, hides itself and enables the card again.
        activity.findViewById(R.id.reset).performClick();
        assertEquals("Today", text(R.id.date_title));
        assertEquals(View.GONE, activity.findViewById(R.id.reset).getVisibility());
        assertTrue(activity.findViewById(R.id.progress_card).isEnabled());

        // A fling with negative x velocity moves the calendar toward earlier days. Idling the
        // looper for 2 seconds lets the fling finish, and then more than the first 14 items are
        // loaded.
        calendar.fling(-10000, 0);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(tracked("Adjusted Date Picker In Today Widget"));
        assertTrue(calendar.getAdapter().getItemCount() > 14);
    }

    @Test
    public void editingTheGoalSavesTheSuggestionOrOpensTheGoalScreenOrTheUpgrade() {
        start();
        activity.findViewById(R.id.edit).performClick();
        idle();
        assertTrue(tracked("Viewed Edit Study Goal From Widget"));
        // Item 1 of the goal dialog saves 20 as the goal, and the card's goal line updates without
        // a relaunch.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(20, StudyGoalHelper.getUserStudyGoal(app()));
        assertEquals("Goal: 20 questions", text(R.id.detail_title));

        activity.findViewById(R.id.edit).performClick();
        idle();
        // Item 3 opens the study goal screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("internal_study_goal", shownScreen(activity));

        // Relaunching updates the activity field, so the shownScreen call below reads the new
        // activity. Item 4 there opens the upgrade, tagged choose_goal_modal.
        start().findViewById(R.id.edit).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("Upgrade from choose_goal_modal: not purchased", shownScreen(activity));
    }

    @Test
    public void editIsHiddenWithoutTheStudyGoalConfiguration() {
        // Without the study_goal key in the profile configuration, the edit button is hidden.
        editAsset("user_profile_configuration", 1, "study_goal", "other");
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.edit).getVisibility());
    }

    @Test
    public void tappingTodayStartsTheQuickStart() {
        // Tapping today's card opens quick_start and records the event.
        start().findViewById(R.id.progress_card).performClick();
        assertEquals("quick_start", shownScreen(activity));
        assertTrue(tracked("Started Practice Questions From Today Widget"));
    }
}
