/*
 * Shows a pick-one list screen whose layout, title, field keys and data source all come from a
 * property set passed in the launching intent's "viewctl" extra. onCreate checks the extras, sizes
 * the window and wires the list and its click handler. onResume loads the rows once, either by
 * parsing the "src" extra on the main thread or by calling a remote list method on a background
 * HandlerThread and posting the rows back through _ownerHandler. Each row is drawn by vconverter,
 * which marks the row whose id field equals _selectedID. Tapping a row records the choice, redraws
 * it, and after a short delay returns it to the caller with RESULT_OK.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.ui.FreeFormListAdapter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.utils.PropSet;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;

import java.util.ArrayList;

public class ScrSelectActivity extends Activity {
    /**
     * Used as the Activity context for AppHelper dialogs inside anonymous runnables, where this
     * would refer to the runnable.
     */
    private ScrSelectActivity _this  =this;   //커스텀 뷰 쪽에서 참조시 사용.
    private String TAG  =ScrSelectActivity.class.getName();

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper, normally
     * the main thread. Runnables posted here can therefore touch the list and adapter.
     */
    private Handler _ownerHandler  =new Handler();

    /**
     * Stays -1 until onCreate reads the "requestID" extra, and Bundle.getInt gives 0 when that key
     * is absent. The value is echoed back unchanged in the result intent.
     */
    int _requestID  =-1;
    private PropSet _viewCtlProps;
    String _sourceString; //로컬에 있는 문자열 데이터
    boolean _sourceLocal;
    private String _webInvokeMethodID;
    private String _webInvokeURL;
    String _usersessionID;

    private String _fieldName;
    private String _fieldValue;
    private String _fieldID;
    private String _selectedID;
    /**
     * Position of the last tapped row; the delayed result runnable reads it to look up the name
     * and property string.
     */
    private int _selectedIndex  =0;
    /**
     * Null when no "methodParam" extra was given; it is passed as-is to the remote list call.
     */
    PropSet _methodParamProps;

    FreeFormListAdapter _contentsAdapterList; // custom adapter
    /**
     * Backing list shared with the adapter. The web loader appends to it only through
     * _ownerHandler, and the local loader appends from onResume.
     */
    private ArrayList<FreeFormListAdapter.Item> _contentsList;   // content list
    private ListView _contentsListView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //스레드 생성
        HandlerThread ht = new HandlerThread("comm", android.os.Process.THREAD_PRIORITY_FOREGROUND);
        ht.setDaemon(true);
        ht.start();
        _supportHandlerLoop =ht.getLooper();
        _supportHandler =new Handler(_supportHandlerLoop);
        _viewCtlProps=new PropSet();
        _contentsList =new ArrayList<>();


        //로딩할 데이터 결정.
        Bundle args =getIntent().getExtras();  // Activity 호출시 넘어온 extra값들.
        {  //인자 꺼냄
            // Each missing required argument takes the same path: show the dialog, whose OK button
            // finishes the activity, and return without building the list.
            if (args==null){
                showInsufficientParamDialog();
                return;
            }
            _requestID  =args.getInt("requestID");
            String s  =args.getString("viewctl");
            if (s==null) {
                showInsufficientParamDialog();
                return;
            }
            _viewCtlProps.loadPropSet(s);  //view controller 설정값 넣는다.

            // viewid must be a layout resource id; 0, the default, means none was given.
            int viewID =_viewCtlProps.getIntProperty("viewid", 0);     //레아아웃 리소스 아이디 가져옴.
            if (viewID==0){
                showInsufficientParamDialog();
                return;
            }
            setContentView(viewID);


            //액티비티 윈도우 사이즈 설정
            DisplayMetrics dm =getResources().getDisplayMetrics();  //화면 사이즈
            // Both branches size the window to full width and 90% of the screen height, so a
            // 1080x1920 screen gives a 1080x1728 window.
            int currentOrientation =getResources().getConfiguration().orientation;
            if (currentOrientation== Configuration.ORIENTATION_LANDSCAPE)
                getWindow().setLayout(dm.widthPixels, (int)(dm.heightPixels*.9));
            else 	getWindow().setLayout(dm.widthPixels, (int)(dm.heightPixels*.90));

            //디버그 정보 표시
            final View rootPanel  =findViewById(android.R.id.content);
            String clzName =TAG;
            // Strips the package from the class name, e.g.
            // "com.miletec.carcloud.fp.ScrSelectActivity" becomes "ScrSelectActivity".
            final String pageTag =clzName.substring(clzName.lastIndexOf('.')+1);
            AppHelper.attachDbgNameTag(this, rootPanel, pageTag);


            //표시할 타이틀 처리.

            {
                String t  =_viewCtlProps.getProperty("title", "(no title)");
                if (t!=null){
                    TextView cfgname_topbar  =(TextView)findViewById(R.id.textview_subtitle);
                    cfgname_topbar.setText(t);
                }
            }
            {
                String t =_viewCtlProps.getProperty("desc", "(no desc)");
                if (t!=null){
                    TextView tv =(TextView)findViewById(R.id.description);
                    if (tv!=null) tv.setText(t);
                }
            }

            // Keys for reading each row's display name, secondary value and identifier from its
            // property set; they default to name, value and id.
            _fieldName =_viewCtlProps.getProperty("field_name", "name");
            _fieldValue =_viewCtlProps.getProperty("field_value", "value");
            _fieldID =_viewCtlProps.getProperty("field_id", "id");

            // Preselected id from the caller; while it is null no row is marked until one is
            // tapped.
            _selectedID  =_viewCtlProps.getProperty("selectedID", null);


            //사용할 데이터 소스에 대한 처리.
            //1. 원격인지 참조인지부터 확인.
            //2. 로컬이나 원격에 대한 파라메터도 설정해서 넘어왔겠지.

            _webInvokeMethodID =_viewCtlProps.getProperty("methodID", null);     //원격
            _webInvokeURL =_viewCtlProps.getProperty("url", null);
            // The session id comes from "geniesession", then "usersession", else it is null.
            _usersessionID =_viewCtlProps.getProperty("geniesession", _viewCtlProps.getProperty("usersession", null));

            String mp  =args.getString("methodParam");  //원격 호출시 사용할 파라메터를 받아옴.
            if (mp!=null) {
                _methodParamProps=new PropSet();
                _methodParamProps.loadPropSet(mp);  //비어있을 수 있다.
            }
            else _methodParamProps =null;

            // sourcetype defaults to remote. A local source requires the "src" extra, and a remote
            // one requires methodID, while url and session may still be null.
            if (_viewCtlProps.getProperty("sourcetype", "remote").equals("local")){
                _sourceString =args.getString("src");   //값이 있어야 처리가 가능하다.
                if (_sourceString==null){
                    showInsufficientParamDialog();
                    return;
                }
                _sourceLocal =true;
            }
            else{
                if (_webInvokeMethodID == null) {
                    showInsufficientParamDialog();
                    return;
                }
                _sourceLocal =false;
            }


            //종료 버튼
            View v =findViewById(R.id.imageview_exit);
            if (v!=null){
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }


            //콘텐츠..
            //문자열 화면 꾸밈...
            _contentsAdapterList  =new FreeFormListAdapter(this, R.layout.cfg_panel_customview_container, R.id.panel_customview, _contentsList);
            ListView lv =(ListView)findViewById(R.id.listview);
            lv.setAdapter(_contentsAdapterList);
            // The ListView tracks no selection; vconverter draws the mark from _selectedID
            // instead.
            lv.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

            lv.setVerticalScrollBarEnabled(false);
            _contentsListView  =lv;

            _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                    // Clicks are ignored while header views exist, because position would then not
                    // match the _contentsList index.
                    if (_contentsListView.getHeaderViewsCount()>0) return;
                    // Stores the tapped row's id. notifyDataSetChanged then makes vconverter
                    // re-evaluate every icon, so the new mark is drawn before the screen closes.
                    _selectedID  =_contentsList.get(position).getPropSet().getProperty(_fieldID);
                    _selectedIndex  =position;

                    //선택 표시를 다시 그린다.
                    _contentsAdapterList.notifyDataSetChanged();

                    //값 넘겨주고 종료시키기 - 약간의 딜레이를 준다.
                    _ownerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //값 넘겨주기
                            final Intent retIntent  =new Intent();
                            // Returns the id, the display name, the row's whole property set as a
                            // string, and the original requestID.
                            retIntent.putExtra("selectedID", _selectedID);
                            retIntent.putExtra("selectedName", _contentsList.get(_selectedIndex).getPropSet().getProperty(_fieldName));
                            retIntent.putExtra("selectedPropStr", _contentsList.get(_selectedIndex).getPropSet().toString());
                            retIntent.putExtra("requestID", _requestID);
                            setResult(RESULT_OK, retIntent);
                            finish();
                        }
                    }, 500);
                }
            });


        }
    }

    /**
     * Makes onResume load the rows only on the first resume and not after the screen returns from
     * the background.
     */
    boolean _firstLoaded =false;
    @Override
    public void onResume() {
        super.onResume();
        // first load
        if(_firstLoaded  ==false){
            _firstLoaded  =true;  //1회만

            // Remote loading is asynchronous, while local parsing runs right here on the main
            // thread.
            if (!_sourceLocal) procLoadItemsFromWeb();
            else	procLoadItemsFromLocal();
        }
    }

    private Looper _supportHandlerLoop;
    private Handler _supportHandler;
    @Override
    public void onDestroy() {
        try{
            // Stops the background thread started in onCreate; any exception from quitting is
            // ignored.
            _supportHandlerLoop.quit();
        }catch(Exception e){}
        _supportHandlerLoop = null;
        _supportHandler=null;

        super.onDestroy();
    }

    /**
     * Shows an OK-only dialog that finishes the activity; every incomplete-extras path in onCreate
     * calls it.
     */
    public void showInsufficientParamDialog(){
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setTitle("안내").
                setMessage("해당 activity  를 구동하기 위한 인자가 충분히 넘어오지 않았습니다.").
                setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
    }


    /** 아이템 로드 함수들 */
    public void procLoadItemsFromWeb(){
        _supportHandler.post(new Runnable() {
            public void run() {

                final ArrayList<PropSet> itemList =new ArrayList<PropSet>();

                long startMs =System.currentTimeMillis();
                // Allows two attempts in total. The post-decrement leaves retry at 1 after the
                // first test and at 0 after the second, and only a failure with retry already 0
                // falls through to the alert. A success breaks out at once.
                int retry  =2;
                while(retry-->0){
                    try {
                        CZWebMethodLib.invokeListMethod(_webInvokeURL, _webInvokeMethodID, _usersessionID, _methodParamProps, null, itemList);
                        break;
                    } catch (CZWebMethod.InvokeFailException e) {
                        Log.e(TAG, "invoke fail", e);
                        if (retry>0) continue;

                        // A network type of -1 selects the unavailable-network message and any
                        // other value the communication-failure message. Closing the alert
                        // finishes the activity.
                        AppHelper.showSafeAlertDialog(_this, getString(R.string.guide),
                                (AppHelper.getActiveNetworkType(_this)==-1 ? getString(R.string.cfg_regvehicle_category_unavailable_net)	:getString(R.string.cfg_regvehicle_category_failto_comm)),
                                new Runnable(){
                                    @Override
                                    public void run(){
                                        finish();
                                    }
                                });
                        return;
                    }
                }

                // Each result becomes a row with the shared choice layout and converter. The rows are
                // added to the list and the adapter notified on the main thread.
                final ArrayList<FreeFormListAdapter.Item> newItems =new ArrayList<>();
                for(int i =0,z=itemList.size();i<z;i++){
                    final FreeFormListAdapter.Item item  =new FreeFormListAdapter.Item(R.layout.cfgpanel_choicebox_item, "aa",
                            itemList.get(i), vconverter);
                    newItems.add(item);
                }
                _ownerHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        _contentsList.addAll(newItems);
                        _contentsAdapterList.notifyDataSetChanged();
                    }
                });
            }
        });
    }


    /**
     * Binds one row. The title comes from _fieldName and the optional value view from _fieldValue,
     * each hidden when its key is absent. The grey-tinted status icon shows only on the row whose
     * id equals _selectedID. A row without an id compares as the empty string, and a null
     * _selectedID matches nothing, so then no icon is shown.
     */
    private FreeFormListAdapter.ValueConverter vconverter =new FreeFormListAdapter.ValueConverter() {
        @Override
        public void convert(View convertView, PropSet propSet, int index) {
            final TextView titleText = (TextView)convertView.findViewById(R.id.title);
            final TextView valueText = (TextView)convertView.findViewById(R.id.textview_value);
            ImageView statusIcon =(ImageView) convertView.findViewById(R.id.status_icon);
            statusIcon.setColorFilter(0xFFAAAAAA);

            String s =propSet.getProperty(_fieldName);
            if (s!=null) titleText.setText(s);
            else titleText.setVisibility(View.GONE);

            if (valueText !=null){
                s =propSet.getProperty(_fieldValue);
                if (s!=null) valueText.setText(s);
                else valueText.setVisibility(View.GONE);
            }
            if (statusIcon !=null){
                s = propSet.getProperty(_fieldID, "");
                if (s.equals(_selectedID)) statusIcon.setVisibility(View.VISIBLE);
                else statusIcon.setVisibility(View.INVISIBLE);
            }
        }
    };



    /**
     * Splits _sourceString into segments, each running from a '{' to the next '}', and parses
     * every segment as a property set. For "{a}{b}" (length 6, z 5) it reads "{a" with S 0 and E
     * 2, then "{b" with S 3 and E 5. The next search from 5 finds no '{' and ends the loop. Each
     * substring keeps the '{' and drops the '}'. A '{' with no later '}' raises an alert that
     * finishes the activity and adds no rows.
     */
    public void procLoadItemsFromLocal(){
        //로컬에서 공급된  json 구조를 분석해서 배열을 꾸민다.
        String contentString =_sourceString;
        final int z  =contentString.length()-1;
        int S  =0,E =0;
        final ArrayList<PropSet> itemList =new ArrayList<PropSet>();
        do{ //keyvalue_item들을 찾는다.
            S  =contentString.indexOf('{',E);//키값 시작.. "{"
            if (S==-1) break;
            E  =contentString.indexOf('}',S);//키값 끝.. "}", 다음번 시작점이 된다.
            if (E==-1){
                AppHelper.showSafeAlertDialog(_this, "실패", "잘못된 데이터를 얻었습니다.",
                        new Runnable(){
                            @Override
                            public void run(){
                                ScrSelectActivity.this.finish();
                            }
                        });
                return;
            }
            final PropSet keyvalueset  =new PropSet();
            keyvalueset.loadPropSet((contentString.substring(S, E)).trim());
            itemList.add(keyvalueset);
        }
        while(S<z);
        //마지막 배열을 실제 데이터와 연결시킨다.
        for(int i =0, ii =itemList.size();i<ii;i++){
            // Uses the same row layout and vconverter as the web loader, appending straight to the
            // shared list.
            final FreeFormListAdapter.Item item  =new FreeFormListAdapter.Item(R.layout.cfgpanel_choicebox_item, "aa",
                    itemList.get(i), vconverter);
            _contentsList.add(item);
        }
    }

}
