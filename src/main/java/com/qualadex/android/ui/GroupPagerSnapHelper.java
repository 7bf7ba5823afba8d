/*
 * SnapHelper calls findTargetSnapPosition on a fling and findSnapView when a scroll settles, and
 * both settle on a position that is a multiple of the group size. calculateDistanceToFinalSnap
 * then scrolls by the view's offset, so its right edge meets the list's inner right edge.
 * getNextSnapPosition exposes the chosen page.
 */
package com.qualadex.android.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Snaps a horizontal, reverse-laid-out list (position 0 on the right) by pages of groupSize items:
 * a page's first position rests at the right edge.
 */
public class GroupPagerSnapHelper extends SnapHelper {

    private final int mGroupSize;
    private int mNextSnapPosition = RecyclerView.NO_POSITION;

    /**
     * groupSize must be positive, since positions are divided by it and reduced modulo it.
     */
    public GroupPagerSnapHelper(int groupSize) {
        mGroupSize = groupSize;
    }

    /** The first position of the page that the list last snapped, or is snapping, to. */
    public int getNextSnapPosition() {
        return mNextSnapPosition;
    }

    /**
     * Signed distance from the view's right edge to the inner right edge. A width of 1000, right
     * padding of 20 and a view ending at 1100 give 120, and scrolling by 120 brings that edge to
     * 980.
     */
    private static int getOffset(RecyclerView.LayoutManager layoutManager, View view) {
        return layoutManager.getDecoratedRight(view) - (layoutManager.getWidth() - layoutManager.getPaddingRight());
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        return new int[]{getOffset(layoutManager, targetView), 0};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View snapView = null;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            // Only page starts count, and the one closest to the edge wins; if none is attached
            // the result is null and no snap happens.
            if (layoutManager.getPosition(child) % mGroupSize == 0
                    && (snapView == null || Math.abs(getOffset(layoutManager, child)) < Math.abs(getOffset(layoutManager, snapView)))) {
                snapView = child;
            }
        }
        if (snapView != null) {
            mNextSnapPosition = layoutManager.getPosition(snapView);
        }
        return snapView;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        View snapView = findSnapView(layoutManager);
        if (snapView == null) {
            return RecyclerView.NO_POSITION;
        }
        // A fling to the right (negative velocity) goes to older pages, to the left back towards
        // position 0, unless the nearest page is already on that side.
        int position = layoutManager.getPosition(snapView);
        int offset = getOffset(layoutManager, snapView);
        // The offset's sign is the direction a snap to that view would scroll. When that direction
        // runs against the fling, the next page on the fling's side is taken instead.
        if (velocityX < 0 && offset >= 0) {
            position += mGroupSize;
        } else if (velocityX > 0 && offset <= 0) {
            position -= mGroupSize;
        }
        // The last page start: 10 items in groups of 4 give 9 / 4 * 4 = 8, and an empty list gives
        // 0, as -1 / 4 truncates to 0.
        int lastPage = (layoutManager.getItemCount() - 1) / mGroupSize * mGroupSize;
        mNextSnapPosition = Math.max(0, Math.min(position, lastPage));
        return mNextSnapPosition;
    }
}
