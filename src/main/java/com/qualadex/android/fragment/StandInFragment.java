/*
 * Shows a single padded TextView, built in code, holding the text given to newInstance.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Stand-in screen for the destinations whose screens are not part of this project, and for the
 * upgrade screen (billing is not part of it either): it only shows its text.
 */
public class StandInFragment extends Fragment {

    private static final String ARG_TEXT = "arg_text";

    /**
     * The text goes into the arguments, which the fragment manager restores after recreation,
     * unlike a field.
     */
    public static StandInFragment newInstance(String text) {
        StandInFragment fragment = new StandInFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(requireContext());
        view.setPadding(48, 48, 48, 48);
        // requireArguments throws when the fragment was made without newInstance; a null text
        // shows an empty view.
        view.setText(requireArguments().getString(ARG_TEXT));
        return view;
    }
}
