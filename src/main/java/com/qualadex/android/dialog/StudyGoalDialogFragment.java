/*
 * Lists the suggested goals passed as an int array argument, then the own-goal item and, while
 * rate limiting is enabled, the upgrade item. The item click records a result, and onDismiss later
 * hands it to the listener, so the listener hears about every way the dialog closes.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.StudyGoalHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the daily study goal from the suggested ones. Dismissed with "success" once a goal is
 * saved, "profile" to set a goal of one's own, "upgrade" (offered while rate limiting is on), or
 * null.
 */
public class StudyGoalDialogFragment extends DialogFragment {

    public interface OnDismissListener {
        void onDismiss(String result);
    }

    private static final String ARG_SUGGESTED_GOALS = "arg_suggested_goals";

    /**
     * Both live only in fields, so neither the listener nor the result survives recreation of the
     * fragment.
     */
    private OnDismissListener mOnDismissListener;
    private String mResult;

    public static StudyGoalDialogFragment newInstance(int[] suggestedGoals) {
        StudyGoalDialogFragment fragment = new StudyGoalDialogFragment();
        Bundle args = new Bundle();
        args.putIntArray(ARG_SUGGESTED_GOALS, suggestedGoals);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // newInstance must have supplied the array; without it the loop below throws.
        int[] goals = requireArguments().getIntArray(ARG_SUGGESTED_GOALS);
        List<String> items = new ArrayList<>();
        for (int goal : goals) {
            items.add(getString(R.string.goal_x_questions, goal));
        }
        items.add(getString(R.string.set_my_own_goal));
        // Checked when the dialog is built, so the upgrade item reflects the setting at that
        // moment.
        if (RateLimitHelper.getInstance(requireContext()).isRateLimitEnabled()) {
            items.add(getString(R.string.upgrade));
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.daily_study_goal)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    // Indices follow the list order. With goals {10, 20, 30}, which 0 to 2 saves
                    // 10, 20 or 30, 3 gives "profile", and 4, present only with rate limiting,
                    // gives "upgrade".
                    if (which < goals.length) {
                        StudyGoalHelper.setUserStudyGoal(requireContext(), goals[which], true);
                        mResult = "success";
                    } else {
                        mResult = which == goals.length ? "profile" : "upgrade";
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(mResult);
        }
    }
}
