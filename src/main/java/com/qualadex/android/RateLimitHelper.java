/*
 * Works out how many questions the user may still answer today, from a product var and today's
 * answered count. Each getInstance builds a new helper holding the application context, and every
 * call reads the store again, so results follow the latest data.
 */
package com.qualadex.android;

import android.content.Context;

import com.qualadex.android.model.QuestionsAnsweredCountState;

import java.util.Calendar;

/**
 * A daily allowance of questions (product var "rate_limit_daily_credits"), in force while an
 * upgrade is available and not bought.
 */
public class RateLimitHelper {

    private final Context mContext;

    private RateLimitHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static RateLimitHelper getInstance(Context context) {
        return new RateLimitHelper(context);
    }

    private int getDailyCredits() {
        // The product var's value must parse as an int; when it is missing, the default "0" turns
        // the limit off.
        return Integer.parseInt(AssetHelper.loadProductVar(mContext, "rate_limit_daily_credits", "0"));
    }

    public boolean isRateLimitEnabled() {
        // Off when the credits are 0 or less, once the user has upgraded, and when no upgrade
        // exists.
        return getDailyCredits() > 0
                && UserHelper.getUpgradeStatus(mContext).status == UserHelper.UpgradeStatus.Status.UPGRADE_AVAILABLE;
    }

    /** Today's allowance less today's answered questions, never below 0. */
    public int getCurrentCredits() {
        QuestionsAnsweredCountState today = AssetHelper.loadQuestionsAnsweredCountForDate(mContext.getContentResolver(), Calendar.getInstance(), null);
        // With 10 daily credits and 4 answered today this gives 6, and with 12 answered it gives
        // 0; a day with no row counts as 0 answered.
        return Math.max(0, getDailyCredits() - (today != null ? today.getCount() : 0));
    }

    public boolean hasRemainingCredits() {
        return getCurrentCredits() > 0;
    }
}
