/*
 * Shows a fixed empty-preview layout and tags its root view with the class's simple name for
 * debugging.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.miletec.carcloud.preview.R;
import com.miletec.carcloud.utils.AppHelper;

public class ScrFragPreviewEmptyPage extends Fragment {
    private final String TAG = getClass().getSimpleName();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragpanel_previewemptypage, container, false);
        // getSimpleName contains no '.', so lastIndexOf returns -1 and substring(0) keeps the
        // whole name.
        AppHelper.attachDbgNameTag(getActivity(), rootView, TAG.substring(TAG.lastIndexOf('.') + 1));

        return rootView;
    }
}
