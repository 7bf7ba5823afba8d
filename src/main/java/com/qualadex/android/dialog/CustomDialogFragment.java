/*
 * Builds an alert dialog in code from the settings collected by the nested Builder: a vertical,
 * centred column with an optional icon, a title and a subtitle, plus a positive and a neutral
 * button. Builder.create hands the builder itself to the fragment, and both show() and
 * onCreateDialog read from it, so a fragment must come from create(). The builder lives only in a
 * field, so a fragment recreated by the system has nothing to build from and dismisses itself.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.Utils;
import com.squareup.picasso.Picasso;

/** A dialog with an icon (a drawable or an image url), a title, a subtitle and two buttons. */
public class CustomDialogFragment extends DialogFragment {

    /**
     * Set only by Builder.create, and not saved in any state, so it is null after recreation.
     */
    private Builder mBuilder;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mBuilder == null) {
            // Recreated by the system: the builder and its listeners are gone.
            dismiss();
            // The method must still return a Dialog while dismissing, so the plain one from super
            // is returned and then removed by that dismiss.
            return super.onCreateDialog(savedInstanceState);
        }
        Context context = requireContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Raw pixels: 48 on the left, top and right, and none at the bottom, where the dialog's
        // buttons follow.
        layout.setPadding(48, 48, 48, 0);
        // The icon view is added when either source is set, and a drawable resource wins over the
        // url when both are.
        if (mBuilder.mIcon != 0 || mBuilder.mIconUrl != null) {
            ImageView icon = new ImageView(context);
            // A dimension resource sets both width and height, giving a square; without one the
            // view wraps whatever image it gets.
            int size = mBuilder.mIconSize != 0 ? getResources().getDimensionPixelSize(mBuilder.mIconSize) : LinearLayout.LayoutParams.WRAP_CONTENT;
            layout.addView(icon, new LinearLayout.LayoutParams(size, size));
            if (mBuilder.mIcon != 0) {
                icon.setImageResource(mBuilder.mIcon);
            } else {
                // Picasso fills the view asynchronously, after the dialog is already built.
                Picasso.get().load(mBuilder.mIconUrl).into(icon);
            }
        }
        // The title comes before the subtitle, each skipped when null, and only the title can take
        // a size.
        addText(layout, mBuilder.mTitle, mBuilder.mTitleSize);
        addText(layout, mBuilder.mSubTitle, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(layout);
        // A button appears only when its text is set; a null listener still leaves a button that
        // closes the dialog.
        if (mBuilder.mPositiveText != null) {
            builder.setPositiveButton(mBuilder.mPositiveText, mBuilder.mPositiveListener);
        }
        if (mBuilder.mNeutralText != null) {
            builder.setNeutralButton(mBuilder.mNeutralText, mBuilder.mNeutralListener);
        }
        return builder.create();
    }

    /**
     * Adds a centred TextView for non-null text. A sizeRes of 0 keeps the default size; otherwise
     * the dimension's pixel value is applied with COMPLEX_UNIT_PX so it is not scaled a second
     * time.
     */
    private void addText(LinearLayout layout, String text, int sizeRes) {
        if (text != null) {
            TextView view = new TextView(layout.getContext());
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            view.setText(text);
            if (sizeRes != 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(sizeRes));
            }
            layout.addView(view);
        }
    }

    /**
     * Casts whatever Utils.getActivity gives for the builder's context to FragmentActivity, so
     * that context must lead to one; every such dialog uses the class's simple name as its tag.
     */
    public void show() {
        FragmentActivity activity = (FragmentActivity) Utils.getActivity(mBuilder.mContext);
        show(activity.getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }

    /**
     * 0 and null mean unset for each field, which onCreateDialog checks. The int overloads resolve
     * string resources at once with the builder's context.
     */
    public static class Builder {

        private final Context mContext;
        private int mIcon;
        private String mIconUrl;
        private int mIconSize;
        private String mTitle;
        private int mTitleSize;
        private String mSubTitle;
        private String mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private String mNeutralText;
        private DialogInterface.OnClickListener mNeutralListener;
        /**
         * Cancelable unless told otherwise; create() applies it through
         * DialogFragment.setCancelable.
         */
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setIcon(int icon) {
            mIcon = icon;
            return this;
        }

        public Builder setIconUrl(String iconUrl) {
            mIconUrl = iconUrl;
            return this;
        }

        public Builder setIconSize(int dimenRes) {
            mIconSize = dimenRes;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int title) {
            return setTitle(mContext.getString(title));
        }

        public Builder setTitleSize(int dimenRes) {
            mTitleSize = dimenRes;
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            mSubTitle = subTitle;
            return this;
        }

        public Builder setSubTitle(int subTitle) {
            return setSubTitle(mContext.getString(subTitle));
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getString(text), listener);
        }

        public Builder setNeutralButton(int text, DialogInterface.OnClickListener listener) {
            mNeutralText = mContext.getString(text);
            mNeutralListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public CustomDialogFragment create() {
            CustomDialogFragment fragment = new CustomDialogFragment();
            // The fragment keeps this builder, and with it its context and listeners.
            fragment.mBuilder = this;
            fragment.setCancelable(mCancelable);
            return fragment;
        }
    }
}
