/*
 * Reloads on every start of loading. onStartLoading forces a load, which rereads the widget by its
 * id through AssetHelper, parses its config with Gson into a WidgetActivityTrackerConfig, adds the
 * per-day answered counts, and delivers both together.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.WidgetActivityTrackerConfig;

import java.util.Map;

/** Loads the activity tracker widget's config and the questions answered per day from the store. */
public class WidgetActivityTrackerLoader extends Loader<WidgetActivityTrackerLoader.Data> {

    public static class Data {
        public WidgetActivityTrackerConfig widgetActivityTrackerConfig;
        /** Keyed "yyyy-MM-dd". */
        public Map<String, Integer> questionsAnsweredCounts;
    }

    private final DashboardWidgetAsset mDashboardWidgetAsset;

    public WidgetActivityTrackerLoader(Context context, DashboardWidgetAsset dashboardWidgetAsset) {
        super(context);
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    /**
     * As a plain Loader, this work runs synchronously on whichever thread calls forceLoad, and no
     * cached result is delivered in its place.
     */
    @Override
    protected void onForceLoad() {
        Data data = new Data();
        DashboardWidgetAsset widget = AssetHelper.loadDashboardWidget(getContext(), mDashboardWidgetAsset.getId());
        // Only the id of the asset passed in is used, and the config comes from the freshly read
        // row. Gson returns null for a null config.
        data.widgetActivityTrackerConfig = new Gson().fromJson(widget.getConfig(), WidgetActivityTrackerConfig.class);
        data.questionsAnsweredCounts = AssetHelper.loadQuestionsAnsweredCounts(getContext());
        deliverResult(data);
    }
}
