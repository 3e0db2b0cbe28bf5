/*
 * Base slider card whose items scroll sideways; the day driving analysis card extends it. The
 * default slider layout is inflated only when no layoutID was supplied, and one spacing decoration
 * is attached after the parent builds the view.
 */
package com.miletec.carcloud.fp;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.home.R;

public class ScrFragHomeCardCompositeHorizonSlider extends ScrFragHomeCardComposite {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (!getCreatingParams().has("layoutID")) {
			_contentsView = inflater.inflate(R.layout.homefrag_composite_horizon_slider, container, false);
		}
		View view =  super.onCreateView(inflater, container, savedInstanceState);
		// A decoration is added only when none is attached, so repeated onCreateView calls keep
		// the padding from stacking.
		if (_recyclerView.getItemDecorationCount() == 0)
		_recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				int pos = parent.getChildLayoutPosition(view);
				{
					int itemSpace = getResources().getDimensionPixelSize(R.dimen.home_card_multi_item_inter_spacing);
					int edgeSpace = getResources().getDimensionPixelSize(R.dimen.default_list_edgemargin);
					// The first card gets edge margin on its left, the last gets edge margin on
					// its right, and every other card, the first included, is followed by the
					// inter-item spacing.
					if(pos == 0) {
						outRect.left = edgeSpace;
						outRect.right = itemSpace;
					} else if(pos == _items.size() -1){
						outRect.right = edgeSpace;
					} else {
						outRect.right = itemSpace;
					}
				}
			}
		});
		return view;
	}
}
