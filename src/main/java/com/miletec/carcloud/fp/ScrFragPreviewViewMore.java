/*
 * Shows one preview page whose layout is chosen by the "section_number" argument, and routes
 * changes in page visibility to the onPageSelected and onPageUnselected hooks.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.miletec.carcloud.preview.R;
import com.miletec.carcloud.utils.AppHelper;

public class ScrFragPreviewViewMore extends Fragment {
    private final String TAG = getClass().getName();
    private int _section_number = -1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Needs non-null arguments; a missing key reads as 0.
        _section_number = getArguments().getInt("section_number");
        // 1 to 5 pick fragpanel_preview1 to fragpanel_preview5; any other value, such as 0 or 7,
        // picks fragpanel_preview6.
        int resource_id = _section_number == 1 ? R.layout.fragpanel_preview1 : _section_number == 2 ? R.layout.fragpanel_preview2 :
                (_section_number == 3 ? R.layout.fragpanel_preview3 :
                        (_section_number == 4 ? R.layout.fragpanel_preview4 :
                                (_section_number == 5 ? R.layout.fragpanel_preview5:
                                R.layout.fragpanel_preview6)));
        View rootView = inflater.inflate(resource_id,
                container, false);

        AppHelper.attachDbgNameTag(getActivity(), rootView, TAG.substring(TAG.lastIndexOf('.') + 1));

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager adapter calls this as the page becomes current or stops being current, which
        // drives the two hooks below.
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            onPageSelected();
        }else{
            onPageUnselected();
        }
    }

    public void onPageSelected(){
        // The host must be ScrPreviewActivity, or this cast throws ClassCastException.
        ScrPreviewActivity activity = (ScrPreviewActivity) getActivity();
    }

    public void onPageUnselected(){
    }
}
