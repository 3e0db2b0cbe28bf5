/*
 * Shows a device-registration card whose title can come from the creating params; tapping it opens
 * ScrConfigModifyDeviceSecondActivity, which is loaded by class name. When the card renders its
 * own data, onUpdateContents posts _refreshContents to the support handler, and that method reads
 * the @vehicleuid config value from the service.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miletec.carcloud.home.R;

import org.json.JSONObject;

public class ScrFragHomeCardRegDev extends ScrFragHomeCommon {
    private View _contentsView;
    private TextView _textview;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _contentsView = inflater.inflate(R.layout.homefrag_regdev, container, false);
        _textview = _contentsView.findViewById(R.id.textview);

        TextView _textview_title = _contentsView.findViewById(R.id.textview_title);
        // Without a "title" param the layout's own title text stays.
        if(_textview_title != null && getCreatingParams().has("title")) {
            _textview_title.setText(getCreatingParams().optString("title"));
        }

        _contentsView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    // The activity is looked up by name at runtime; if the class is absent, the
                    // exception is printed and the tap does nothing.
                    Intent intent = new Intent(getActivity(), Class.forName("com.miletec.carcloud.fp.ScrConfigModifyDeviceSecondActivity"));
                    startActivity(intent);

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        return _contentsView;
    }

    @Override
    public void onUpdateContents(JSONObject params) {
        // Nothing is posted unless the card renders its own data.
        boolean isDataRenderingBySelf = super.isDataRenderingBySelf();
        if(isDataRenderingBySelf) {
            try{
                // A NullPointerException raised here, for example while posting, is swallowed and
                // the update is skipped.
                onUpdateContentsBySelf();
            }catch(NullPointerException ignore){

            }
        }
    }

    public void onUpdateContentsBySelf(){
        getActivitySupportHandler().post(new Runnable(){
            @Override
            public void run(){
                _refreshContents();
            }
        });
    }


    void _refreshContents(){
        try {
            // Any exception from the service call, including a null service, is printed and not
            // rethrown.
            getIService().getCfgIntProperty("@vehicleuid");

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
