/*
 * Shows a dashboard widget that tracks questions answered per day, with a horizontal calendar
 * paged a week at a time and one card for the selected day. Each resume restarts a loader, and
 * onLoadFinished passes the per-day counts (keyed "yyyy-MM-dd") to the calendar adapter, reads the
 * user's daily goal and renders the card. Picking a date in the adapter updates
 * mCurrentSelectionTimestamp and renders the card again, so rendering depends on mLoaderData
 * having arrived and on the views bound in onViewCreated. When rate limiting is on and the loaded
 * config marks it visible, a credits card replaces the goal progress card.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.ActivityTrackerCalendarAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.StudyGoalDialogFragment;
import com.qualadex.android.loader.WidgetActivityTrackerLoader;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.GroupPagerSnapHelper;
import com.qualadex.android.ui.ProgressRing;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.time.DateFormatUtils;

public class WidgetActivityTrackerFragment extends BaseFragment {

    /**
     * Days per calendar page, for both the adapter and the snap helper in onViewCreated.
     */
    private static final int CALENDAR_DATE_GROUP_SIZE = 7;

    /**
     * Starts at the current time so the first render shows today, then is overwritten by the
     * adapter's selection callback. It drives both the count lookup key and every today-only
     * branch in the renderers.
     */
    private long mCurrentSelectionTimestamp = System.currentTimeMillis();

    /**
     * Read from the arguments in onCreate and dereferenced without a null check in onViewCreated
     * and the click handlers, so the fragment must be built through newInstance.
     */
    private DashboardWidgetAsset mDashboardWidgetAsset;

    private TextView mDateTitle;

    private View mResetIcon;

    private ActivityTrackerCalendarAdapter mActivityTrackerCalendarAdapter;

    /**
     * Stays null until the first load finishes; setupCardView and both renderers dereference it
     * directly, while the edit button checks it first.
     */
    private WidgetActivityTrackerLoader.Data mLoaderData;

    /**
     * Re-read on every load, so a goal changed in the study goal dialog shows up after the loader
     * restart that a "success" result triggers.
     */
    private int mDailyStudyGoal;

    /**
     * Only one of these two cards is visible at a time, because each renderer sets the visibility
     * of both.
     */
    private CardView mRateLimitCard;
    private CardView mProgressCard;

    private static final String ARGS_DASHBOARD_WIDGET = "args_dashboard_widget";
    /**
     * Lets onCreateLoader and onLoadFinished tell this loader apart from ids the base class
     * handles.
     */
    private static final int LOADER_ACTIVITY_TRACKER_ID = 630;

    /**
     * The dashboard widget goes under ARGS_DASHBOARD_WIDGET, which onCreate reads back; the
     * navigation item is stored under a literal key instead.
     */
    public static WidgetActivityTrackerFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                            @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetActivityTrackerFragment widgetActivityTrackerFragment =
                new WidgetActivityTrackerFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(ARGS_DASHBOARD_WIDGET, dashboardWidgetAsset);
        widgetActivityTrackerFragment.setArguments(args);

        return widgetActivityTrackerFragment;
    }

    /**
     * Both conditions must hold for the credits card. Call only after a load, since mLoaderData is
     * read here and in whichever renderer runs.
     */
    private void setupCardView() {
        if (RateLimitHelper.getInstance(mContext).isRateLimitEnabled() && mLoaderData.widgetActivityTrackerConfig.rateLimitVisible) {
            renderRateLimitCard();
        } else {
            renderQuestionsAnsweredCard();
        }
    }

    /**
     * restartLoader discards the previous result and loads again, so counts, config and goal are
     * all refreshed rather than reusing a cached result.
     */
    private void refreshViews() {
        mLoaderManager.restartLoader(LOADER_ACTIVITY_TRACKER_ID, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mDashboardWidgetAsset = bundle.getParcelable(ARGS_DASHBOARD_WIDGET);
        }
        // The adapter is created before any view exists and kept as a field, so each view built in
        // onViewCreated attaches this same instance.
        mActivityTrackerCalendarAdapter = new ActivityTrackerCalendarAdapter(mContext, CALENDAR_DATE_GROUP_SIZE);
    }

    @NonNull
    @Override
    public Loader<?> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ACTIVITY_TRACKER_ID) {
            return new WidgetActivityTrackerLoader(mContext, mDashboardWidgetAsset);
        }
        // Ids other than this widget's are handled by the base class.
        return super.onCreateLoader(id, args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_activity_tracker, container, false);
        return mView;
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object object) {
        int id = loader.getId();
        if (id == LOADER_ACTIVITY_TRACKER_ID) {
            // The goal must be stored before setupCardView, because renderQuestionsAnsweredCard
            // divides by it.
            mLoaderData = (WidgetActivityTrackerLoader.Data) object;
            mDailyStudyGoal = StudyGoalHelper.getUserStudyGoal(mContext);
            mActivityTrackerCalendarAdapter.updateCalendar(mLoaderData.questionsAnsweredCounts);
            setupCardView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshViews();
    }

    /**
     * The key format must match the keys of questionsAnsweredCounts; DateFormatUtils formats in
     * the default time zone. A day with no entry counts as 0 rather than failing on a null unbox.
     */
    private int getCurrentSelectionQuestionCount() {
        String selectionDateKey = DateFormatUtils.format(mCurrentSelectionTimestamp, "yyyy-MM-dd");
        Integer count = mLoaderData.questionsAnsweredCounts.get(selectionDateKey);
        return count != null ? count : 0;
    }

    private void renderQuestionsAnsweredCard() {
        mRateLimitCard.setVisibility(View.GONE);
        mProgressCard.setVisibility(View.VISIBLE);
        int questionCount = getCurrentSelectionQuestionCount();
        // The ring, goal title and status icon are updated only for a positive goal, which also
        // avoids dividing by zero. For example, 15 answered against a goal of 20 gives 15 * 100 /
        // 20 = 75.0, while 30 answered gives 150.0, which is passed to the ring without clamping.
        if (mDailyStudyGoal > 0) {
            ProgressRing progressRing = mView.findViewById(R.id.progress_ring);
            float percentComplete = (questionCount * 100.0f / mDailyStudyGoal);
            progressRing.setProgress(percentComplete, false);
            TextView detailTitle = mView.findViewById(R.id.detail_title);
            detailTitle.setVisibility(View.VISIBLE);
            detailTitle.setText(getString(R.string.goal_x_questions, mDailyStudyGoal));
            ImageView statusIcon = mView.findViewById(R.id.status_icon);
            // Reaching the goal exactly counts as complete: 20 of 20 shows the correct icon with
            // no tint.
            if (questionCount >= mDailyStudyGoal) {
                statusIcon.setImageResource(R.drawable.icon_radio_correct);
                statusIcon.clearColorFilter();
            } else {
                statusIcon.setImageResource(R.drawable.icon_radio_unselected);
                statusIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.black));
            }
        }
        TextView progressNumber = mView.findViewById(R.id.progress_number);
        // Pads to at least two digits with ASCII digits, so 7 shows as "07" and 123 stays "123".
        progressNumber.setText(String.format(Locale.US, "%02d", questionCount));
        // The listener is replaced on every render and reads the quick start item at click time;
        // if the config has none, the click does nothing.
        mProgressCard.setOnClickListener(v -> {
            // Go to quick start fragment.
            NavigationItemAsset quickStartNavigationItemAsset = mLoaderData.widgetActivityTrackerConfig.quickStartNavItem;
            if (quickStartNavigationItemAsset != null) {
                Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, quickStartNavigationItemAsset);
                FragmentFactory.setFragment((Activity) mContext, mLoaderData.widgetActivityTrackerConfig.quickStartNavItem);
                Analytics.getInstance().trackEvent(R.string.event_started_practice_questions_from_today_widget);
            }
        });
        // Only today's card is clickable and raised; for past days the card is disabled, so the
        // quick start listener cannot fire.
        if (DateUtils.isToday(mCurrentSelectionTimestamp)) {
            mProgressCard.setEnabled(true);
            mProgressCard.setCardElevation(getResources().getDimensionPixelSize(R.dimen.global_elevation));
        } else {
            mProgressCard.setEnabled(false);
            mProgressCard.setCardElevation(0);
        }
    }

    private void renderRateLimitCard() {
        mRateLimitCard.setVisibility(View.VISIBLE);
        mProgressCard.setVisibility(View.GONE);

        TextView count = mView.findViewById(R.id.count);
        // Today shows remaining credits from RateLimitHelper; any other day shows that day's
        // answered count, with a matching label on the next lines.
        count.setText(String.valueOf(DateUtils.isToday(mCurrentSelectionTimestamp) ? RateLimitHelper.getInstance(mContext).getCurrentCredits() : getCurrentSelectionQuestionCount()));
        TextView text = mView.findViewById(R.id.text);
        text.setText(DateUtils.isToday(mCurrentSelectionTimestamp) ? mLoaderData.widgetActivityTrackerConfig.rate_limit_questions_remaining_text : getString(R.string.questions_answered));

        ImageView background = mView.findViewById(R.id.background);
        AttachmentAsset attachmentAsset = mLoaderData.widgetActivityTrackerConfig.rateLimitBackgroundAttachmentAsset;
        if (attachmentAsset != null) {
            String previewUrl = Utils.getImagePreviewUrl(mContext, attachmentAsset, 1);
            // The tag holds the last requested URL, so renders repeated on each date change do not
            // start a second load of the same image, and an empty URL is never requested.
            if (!Objects.equals(background.getTag(), previewUrl)
                    && !TextUtils.isEmpty(previewUrl)) { // We do not want to fetch image if it is already loading.
                background.setTag(previewUrl);
                Picasso.get()
                        .load(previewUrl)
                        .into(background);
            }
        } else {
            background.setImageResource(0);
        }

        // Credits count as remaining only for today, so a past date always gets the orange lock
        // style and the unlock text.
        boolean hasRemainingCredits = DateUtils.isToday(mCurrentSelectionTimestamp) && RateLimitHelper.getInstance(mContext).hasRemainingCredits();
        MaterialButton button = mView.findViewById(R.id.button);
        button.setBackgroundResource(hasRemainingCredits ? R.drawable.btn_mastery_green : R.drawable.btn_mastery_orange);
        button.setIconResource(hasRemainingCredits ? R.drawable.ic_rate_limit_question : R.drawable.ic_rate_limit_lock);
        button.setText(hasRemainingCredits ? mLoaderData.widgetActivityTrackerConfig.rate_limit_resume_button_text : mLoaderData.widgetActivityTrackerConfig.rate_limit_unlock_button_text);

        // The click handler uses the hasRemainingCredits value from render time, so its
        // destination matches the button's look even if credits change before the tap.
        button.setOnClickListener(v -> {
            Debug.v();
            // Dashboard and widget identity are added on every click; the destination pair is
            // added by whichever branch runs below.
            HashMap<String, String> properties = new HashMap<>();
            properties.put(mContext.getString(R.string.property_dashboard_id), String.valueOf(mNavigationItemAsset.getId()));
            properties.put(mContext.getString(R.string.property_dashboard_title), mNavigationItemAsset.getName());
            properties.put(mContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
            properties.put(mContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
            properties.put(mContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
            // With credits left, the handler builds a navigation item in code that opens the rate
            // limit category from the config. Without credits, it opens the upgrade screen for the
            // config's purchase order and reports that order's id.
            if (hasRemainingCredits) {
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("internal_rete_limit_questions");
                navigationItemAsset.setResourceId(mLoaderData.widgetActivityTrackerConfig.rate_limit_category_type_id);
                Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItemAsset);
                FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
                properties.put(mContext.getString(R.string.property_destination), "flashcard_categories");
                properties.put(mContext.getString(R.string.property_destination_id), String.valueOf(mLoaderData.widgetActivityTrackerConfig.rate_limit_category_type_id));
            } else {
                FragmentFactory.showUpgradeScreen(mContext,
                        mLoaderData.widgetActivityTrackerConfig.rateLimitPurchaseOrderAsset,
                        mContext.getString(R.string.property_upgrade_screen_source_rate_limit_widget),
                        String.valueOf(mDashboardWidgetAsset.getId()));
                properties.put(mContext.getString(R.string.property_destination), "purchase_order");
                properties.put(mContext.getString(R.string.property_destination_id), String.valueOf(mLoaderData.widgetActivityTrackerConfig.rateLimitPurchaseOrderAsset.getId()));
            }
            Analytics.getInstance().trackEvent(R.string.event_selected_rate_limit_widget, properties);
        });
    }

    /**
     * The content description is the widget id followed by its name in parentheses, with empty
     * parentheses when the name is empty.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Accessibility
        view.setContentDescription(mDashboardWidgetAsset.getId() + "("+ (TextUtils.isEmpty(mDashboardWidgetAsset.getName()) ? "" : mDashboardWidgetAsset.getName()) +")");
        mDateTitle = view.findViewById(R.id.date_title);
        mResetIcon = view.findViewById(R.id.reset);
        mRateLimitCard = view.findViewById(R.id.rate_limit_card);
        mProgressCard = view.findViewById(R.id.progress_card);

        mDateTitle.setText(R.string.today);
        // The callback stores the timestamp, shows "today" or a "MMMM d" title and shows the reset
        // icon only for past days, then renders the card again for the new day.
        mActivityTrackerCalendarAdapter.setSelectionUpdatedCallback((selectionTimestamp) -> {
            boolean isToday = DateUtils.isToday(selectionTimestamp);
            mCurrentSelectionTimestamp = selectionTimestamp;
            if (isToday) {
                mDateTitle.setText(R.string.today);
                mResetIcon.setVisibility(View.GONE);
            } else {
                mDateTitle.setText(DateFormatUtils.format(selectionTimestamp, "MMMM d"));
                mResetIcon.setVisibility(View.VISIBLE);
            }
            setupCardView();
        });

        // With reverse layout, position 0 (the target of the reset scroll) sits at the right edge,
        // and scrolling left moves toward higher positions.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, true);
        GroupPagerSnapHelper groupPagerSnapHelper = new GroupPagerSnapHelper(CALENDAR_DATE_GROUP_SIZE);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mActivityTrackerCalendarAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Remembers the last page the snap helper settled on, so analytics count page changes
            // rather than every time the scroll stops.
            private int currentSnapPosition = RecyclerView.NO_POSITION;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reaching the last adapter position asks the adapter for an earlier week. This
                // check runs on every scroll callback while that item is visible.
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    mActivityTrackerCalendarAdapter.loadPreviousWeek();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Checked only once scrolling is idle, so a fling through several pages logs
                    // at most one event, when it settles on a different page.
                    final int nextSnapPosition = groupPagerSnapHelper.getNextSnapPosition();
                    if (currentSnapPosition != nextSnapPosition) {
                        currentSnapPosition = nextSnapPosition;
                        Analytics.getInstance().trackEvent(R.string.event_adjusted_date_picker_in_today_widget);
                    }
                }
            }
        });
        // The snap helper groups CALENDAR_DATE_GROUP_SIZE items, the same size given to the
        // adapter, so each snap lands on a whole week.
        groupPagerSnapHelper.attachToRecyclerView(recyclerView);
        // Scrolls back to position 0 and resets the adapter's selection. The title is set to the
        // widget name here rather than to "today".
        mResetIcon.setOnClickListener(v -> {
            // Restore the calendar to default.
            recyclerView.scrollToPosition(0);
            mDateTitle.setText(mDashboardWidgetAsset.getName());
            mResetIcon.setVisibility(View.GONE);
            mActivityTrackerCalendarAdapter.resetCalendar();
        });

        // Don't show the "Edit" button if the study goal config is not found.
        if (StudyGoalHelper.getStudyGoalConfig(mContext) != null) {
            View buttonEdit = view.findViewById(R.id.edit);
            buttonEdit.setVisibility(View.VISIBLE);
            buttonEdit.setOnClickListener(v -> {
                // Clicks before the first load are ignored, because the suggested goals come from
                // the loaded config.
                if (mLoaderData != null) {
                    StudyGoalDialogFragment studyGoalDialogFragment = StudyGoalDialogFragment.newInstance(mLoaderData.widgetActivityTrackerConfig.today_suggested_goals);
                    studyGoalDialogFragment.setOnDismissListener(result -> {
                        Debug.v("Result: %s", result);
                        if (result != null) {
                            // "success" reloads so the new goal is read, "profile" opens the study
                            // goal screen, "upgrade" opens the upgrade screen for this modal, and
                            // null or any other result is ignored.
                            switch (result) {
                                case "success":
                                    refreshViews();
                                    break;
                                case "profile":
                                    // Go to the StudyGoal
                                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                                    navigationItemAsset.setNavigationDestination("internal_study_goal");
                                    FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
                                    break;
                                case "upgrade":
                                    FragmentFactory.showUpgradeScreen(mContext, mContext.getString(R.string.property_upgrade_screen_source_choose_goal_modal), null);
                                    break;
                            }
                        }
                    });
                    // The dialog is shown through mFragmentManager and tagged with its class's
                    // simple name; the event is logged only when it is actually shown.
                    studyGoalDialogFragment.show(mFragmentManager, StudyGoalDialogFragment.class.getSimpleName());
                    Analytics.getInstance().trackEvent(R.string.event_viewed_edit_study_goal_from_widget);
                }
            });
        }

        // The icon view is made visible and loaded only when a URL exists; otherwise it keeps its
        // layout state.
        String imageUrl = mDashboardWidgetAsset.getIconAttachmentUrl();
        if (!TextUtils.isEmpty(imageUrl)) { // Load the widget icon if available
            ImageView imageView = view.findViewById(R.id.icon);
            imageView.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(imageUrl)
                    .into(imageView);
        }

    }

    /**
     * Does nothing; this widget updates through onLoadFinished and the selection callback instead.
     */
    @Override
    public void updateView(int result) {

    }

    /**
     * Does nothing; each clickable view in this widget gets its own listener in onViewCreated or
     * in the renderers.
     */
    @Override
    public void onClick(View v) {

    }

}
