package com.miletec.carcloud.fp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.utils.ExViewOnClickListener;

import org.json.JSONObject;

public class ScrFragHomeCardSimple extends ScrFragHomeCommon {
    private View _contentsview;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String _contents_layout_id = getCreatingParams().optString("contents_layoutid",null);
        // identifier is -1 when the param is absent and 0 when getIdentifier finds no layout with
        // that name; both cases fall to the default layout.
        int identifier = _contents_layout_id != null
                ? getResources().getIdentifier(_contents_layout_id, "layout",getContext().getPackageName())
                : -1;
        if(identifier > 0) {
            _contentsview = inflater.inflate(identifier, container, false);
        }else{
            //default
            _contentsview = inflater.inflate(R.layout.homefrag_simple_default, container, false);
            TextView _textview_desc = _contentsview.findViewById(R.id.textview_desc);
            if(identifier < 0) {
                _textview_desc.setText("can't find param 'contents_layoutid'");
            }else if(identifier == 0){
                _textview_desc.setText("invalid contents_layoutid '"+ _contents_layout_id + "'");
            }
        }

        TextView _textview_title = _contentsview.findViewById(R.id.textview_title);
        if(_textview_title != null && getCreatingParams().has("title")) {
            _textview_title.setText(getCreatingParams().optString("title"));
        }
        // A "desc" param overrides the diagnostic text set above, even in the fallback case.
        TextView _textview_desc = _contentsview.findViewById(R.id.textview_desc);
        if(_textview_desc != null && getCreatingParams().has("desc")) {
            _textview_desc.setText(getCreatingParams().optString("desc"));
        }

        // Only cards with a "goto" param get a click handler.
        if(getCreatingParams().has("goto")){
            _contentsview.setOnClickListener(new ExViewOnClickListener<JSONObject>(getCreatingParams()){

                @Override
                public void onClick(View v) {
                    String _goto = getParam().optString("goto");
                    String _params = getParam().optString("params").toString();

                    boolean _bActivityMode = false;
                    if(_bActivityMode = _goto.startsWith("activity://")) {
                        _goto = _goto.substring(_goto.indexOf("activity://")+"activity://".length());
                    }

                    // An unknown class or a URI that no activity can handle throws; the exception
                    // is swallowed and the tap does nothing.
                    try {
                        if (_bActivityMode) {
                            Intent intent = new Intent(getActivity(), Class.forName(_goto));
                            // "params" is passed as text; a JSON object value arrives as its JSON
                            // string.
                            intent.putExtra("params", _params);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_goto));
                            startActivity(intent);
                        }
                    }catch(Exception ignore) {

                    }
                }
            });
        }


        return _contentsview;
    }

    @Override
    public void onUpdateContents(JSONObject params) {
        super.onUpdateContents(params);
        isDataRenderingBySelf();
    }
}
