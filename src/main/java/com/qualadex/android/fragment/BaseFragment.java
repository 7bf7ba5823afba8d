/*
 * Holds what the screens share: the attached context, this fragment's LoaderManager, the parent
 * FragmentManager, and the navigation item read from the arguments in onCreate. Subclasses supply
 * onLoadFinished, onClick and updateView, and must override onCreateLoader for every loader id
 * they start.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.qualadex.android.model.NavigationItemAsset;

/** A screen of a navigation item (argument "key_navigation_item_asset"), loading its data with loaders. */
@SuppressWarnings("rawtypes")
public abstract class BaseFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    protected Context mContext;
    protected View mView;
    protected LoaderManager mLoaderManager;
    protected FragmentManager mFragmentManager;
    protected NavigationItemAsset mNavigationItemAsset;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Set on attach, so subclasses can use it in any later callback.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoaderManager = LoaderManager.getInstance(this);
        mFragmentManager = getParentFragmentManager();
        if (getArguments() != null) {
            // Stays null when there are no arguments; the parcel's JSON rebuilds the asset through
            // NavigationItemAsset.CREATOR.
            mNavigationItemAsset = getArguments().getParcelable("key_navigation_item_asset");
        }
    }

    @NonNull
    @Override
    public Loader<?> onCreateLoader(int id, Bundle args) {
        // Any id that a subclass does not handle ends here and throws.
        throw new IllegalArgumentException("Unknown loader " + id);
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
    }

    public abstract void updateView(int result);
}
