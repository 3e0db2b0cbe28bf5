/*
 * Shows an empty panel: inflates fragpanel_empty and tags the view with this class's name for
 * debugging.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miletec.carcloud.R;
import com.miletec.carcloud.utils.AppHelper;

public class ScrFragEmpty extends Fragment{

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fv = inflater.inflate(R.layout.fragpanel_empty, container, false);

        FragmentActivity activity = getActivity();
        AppHelper.attachDbgNameTag(
                activity,
                fv,
                TAG.substring(TAG.lastIndexOf('.')+1)
        );

        return fv;
    }
}
