/*
 * Item decoration that spaces grid cells by _spacing, with one layout for orientation 0 and
 * another for any other value. A cell's position gives its column (position % spanCount) and row
 * (position / spanCount). includeEdge also puts spacing on the outer edges. Without it, spacing
 * sits only between cells, and in the non-zero orientation the first group and the last row use
 * the home_card_item_inter_spacing margin instead.
 */
package com.miletec.carcloud.fp;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.home.R;

public class GridSpacingItemDecoration2 extends RecyclerView.ItemDecoration {

    private int _spanCount;
    private int _spacing;
    private int _orientation;
    private boolean _includeEdge;

    public GridSpacingItemDecoration2(int orientation, int spanCount, int spacing, boolean includeEdge) {

        _orientation = orientation;
        _spanCount = spanCount;
        _spacing = spacing;
        _includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // item position
        int maxCount = parent.getAdapter().getItemCount();
        // Index of the last group: with 7 items and span 2 it is (7-1)/2 = 3.
        int maxRow = (maxCount - 1) / _spanCount;
        int column = position % _spanCount;
        // item column
        int row = position / _spanCount;

        int margin = parent.getResources().getDimensionPixelSize(R.dimen.home_card_item_inter_spacing);

        if ( _orientation == 0  ) {
            if (_includeEdge) {
                // The first group gets top spacing, the first column gets left spacing, and every
                // cell gets bottom and right spacing, so with spacing 8, position 0 is 8 on all
                // sides.
                if (position < _spanCount) {
                    outRect.top = _spacing; // item top
                }
                outRect.bottom = _spacing; // item bottom

                if (column == 0) {
                    outRect.left = _spacing; // item left
                }
                outRect.right = _spacing; // item right
            } else {
                // Spacing goes only between cells: position 4 with span 3 is column 1 and row 1,
                // so it gets 8 on top and 8 on the left.
                if (position < _spanCount) {
                    outRect.top = 0;
                } else {
                    outRect.top = _spacing;
                }

                if (column == 0) {
                    outRect.left = 0;
                } else {
                    outRect.left = _spacing; // item left
                }
            }
        } else {
            if (_includeEdge) {
                if (position < _spanCount) {
                    outRect.left = _spacing; // item left
                }
                outRect.right = _spacing; // item right

                if (column == 0) {
                    outRect.top = _spacing; // item top
                }
                outRect.bottom = _spacing; // item bottom
            } else {
                if (position < _spanCount) {
                    outRect.left = 0;
                } else {
                    outRect.left = _spacing;
                }

                // With 7 items and span 2, positions 0 and 1 get the margin on the left. Position
                // 6, at row 3 and column 0, gets spacing on the left, the margin on the right and
                // 0 on top.
                if (position < _spanCount) {
                    outRect.left = margin;
                } else {
                    outRect.left = _spacing;
                    if ( row == maxRow) {
                        outRect.right = margin;
                    }
                }

                if (column == 0) {
                    outRect.top = 0;
                } else {
                    outRect.top = _spacing;
                }
            }
        }
    }
}
