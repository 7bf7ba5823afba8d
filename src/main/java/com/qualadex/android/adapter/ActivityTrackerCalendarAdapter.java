/*
 * Feeds a RecyclerView one TextView per day, showing the weekday, the day of month and, when
 * known, that day's answered-question count. Counts arrive as a map keyed yyyy-MM-dd, the same
 * keys that AssetHelper.loadQuestionsAnsweredCounts builds. Tapping a day or calling resetCalendar
 * selects it, repaints every item and reports the day's timestamp through
 * SelectionUpdatedCallback. loadPreviousWeek grows the list by one page at the old end.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * The calendar of the activity tracker: one item a day, today at position 0 and older days after
 * it, in whole pages of groupSize days. Each day shows the questions answered on it.
 */
public class ActivityTrackerCalendarAdapter extends RecyclerView.Adapter<ActivityTrackerCalendarAdapter.DayViewHolder> {

    public interface SelectionUpdatedCallback {
        /**
         * Gets the selected day's time in milliseconds: now, moved back by the position in days,
         * so it carries the current time of day.
         */
        void onSelectionUpdated(long selectionTimestamp);
    }

    private final Context mContext;
    private final int mGroupSize;
    private int mDayCount;
    /**
     * 0 by default, so today starts selected; the callback is not called for that first selection.
     */
    private int mSelectedPosition;
    /**
     * Replaced, not copied, by updateCalendar, so later changes to the caller's map show on the
     * next bind.
     */
    private Map<String, Integer> mCounts = new HashMap<>();
    private SelectionUpdatedCallback mSelectionUpdatedCallback;

    public ActivityTrackerCalendarAdapter(Context context, int groupSize) {
        mContext = context;
        mGroupSize = groupSize;
        // Two pages to begin with: groupSize 7 gives 14 days, positions 0 to 13.
        mDayCount = 2 * groupSize;
    }

    public void setSelectionUpdatedCallback(SelectionUpdatedCallback callback) {
        mSelectionUpdatedCallback = callback;
    }

    public void updateCalendar(Map<String, Integer> questionsAnsweredCounts) {
        mCounts = questionsAnsweredCounts;
        notifyDataSetChanged();
    }

    /** Adds the week before the oldest day shown. */
    public void loadPreviousWeek() {
        mDayCount += mGroupSize;
        // With groupSize 7 and 14 days, the count becomes 21 and positions 14 to 20 are announced
        // as inserted, so existing items keep their positions.
        notifyItemRangeInserted(mDayCount - mGroupSize, mGroupSize);
    }

    /** Selects today again. */
    public void resetCalendar() {
        select(0);
    }

    private void select(int position) {
        mSelectedPosition = position;
        // The whole set is refreshed because both the old and the new selected item must be
        // redrawn.
        notifyDataSetChanged();
        if (mSelectionUpdatedCallback != null) {
            mSelectionUpdatedCallback.onSelectionUpdated(getTimestamp(position));
        }
    }

    private static long getTimestamp(int position) {
        Calendar day = Calendar.getInstance();
        // Calendar.add on DAY_OF_YEAR also changes the year when it crosses one, so positions
        // before a new year still land on the right day.
        day.add(Calendar.DAY_OF_YEAR, -position);
        return day.getTimeInMillis();
    }

    @Override
    public int getItemCount() {
        return mDayCount;
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(mContext);
        view.setGravity(Gravity.CENTER);
        // Each item is the parent's current width divided by groupSize, so one page of groupSize
        // days fills the parent.
        view.setLayoutParams(new RecyclerView.LayoutParams(parent.getWidth() / mGroupSize, ViewGroup.LayoutParams.MATCH_PARENT));
        DayViewHolder holder = new DayViewHolder(view);
        // The position is read at click time, because a holder is reused for other positions.
        view.setOnClickListener(v -> select(holder.getBindingAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
        long timestamp = getTimestamp(position);
        Integer count = mCounts.get(DateFormatUtils.format(timestamp, "yyyy-MM-dd"));
        // EEE\nd gives a short weekday above the day of month; a day missing from the map shows no
        // count line rather than 0.
        holder.mDay.setText(DateFormatUtils.format(timestamp, "EEE\nd") + (count != null ? "\n" + count : ""));
        holder.mDay.setBackgroundColor(position == mSelectedPosition ? ContextCompat.getColor(mContext, R.color.selected_day) : Color.TRANSPARENT);
    }

    static class DayViewHolder extends RecyclerView.ViewHolder {

        final TextView mDay;

        DayViewHolder(TextView day) {
            super(day);
            mDay = day;
        }
    }
}
