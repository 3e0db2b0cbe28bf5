/*
 * Shows one web page described by a JSON "params" extra (its "title" and "url") and lets that page
 * drive the app through a JavaScript bridge named JSApp. onCreate parses the extra and configures
 * the WebView and its clients. It then either loads the URL behind a loading dialog or, with no
 * data network, shows an alert that finishes the activity. Page load errors reveal an in-layout
 * error panel, and the loading dialog is dismissed 500 ms after each page finishes. Bridge calls
 * run on the UI thread and can open, close or chain more instances of this activity; a chained
 * instance started with refresh reloads this page when it returns.
 */
package com.miletec.carcloud.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.miletec.carcloud.R;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends CZCommonActivity {
    protected String TAG = getClass().getSimpleName();
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; used to delay dismissal of the loading dialog.
     */
    protected Handler _ownerHandler = new Handler();

    private WebView _webView;
    private TextView _txtErrMsg;
    private LinearLayout _linearErrMsg;
    Activity _this;
    /**
     * URL to reload in onActivityResult. It is set only when the bridge opens a child page with
     * refresh, and it comes from this activity's own "params", not from the page currently shown.
     */
    String _webURL;
    private WebSettings _webViewSettings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        View _svFrameView = findViewById(R.id.frameview);
        AppHelper.attachDbgNameTag(this, _svFrameView, TAG.substring(TAG.lastIndexOf('.') + 1) );

        _this = this;
        Bundle extras = getIntent().getExtras();
        // With no extras at all, getExtras() returns null and this line throws. A malformed JSON
        // string ends in the RuntimeException below, so the activity cannot start without a valid
        // "params".
        String params = extras.getString("params");
        final JSONObject paramsJobj;

        try {
            paramsJobj = new JSONObject(params);
        }catch(JSONException e) {
            throw new RuntimeException("bad json format"+e.toString());
        }

        ((TextView)findViewById(R.id.textview_title)).setText(paramsJobj.optString("title", "(notitle)"));

        _txtErrMsg = findViewById(R.id.txt_errmsg);

        _linearErrMsg = findViewById(R.id.linear_errmsg);

        _linearErrMsg.setVisibility(View.GONE);

        _webView = (WebView)findViewById(R.id.webview);
        _webViewSettings =_webView.getSettings();
        String user_agent = _webViewSettings.getUserAgentString();
        // Appends "JSApp" straight onto the default agent string, with no separator, so pages can
        // tell they run inside this app.
        _webViewSettings.setUserAgentString(user_agent+"JSApp");
        _webViewSettings.setJavaScriptEnabled(true);
        // Fixed at 100 percent so the system font-size setting does not rescale page text.
        _webViewSettings.setTextZoom(100);
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = Uri.parse(view.getUrl());
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures such as images or scripts are ignored; only a failure of
                // the page itself stops loading and shows the error panel.
                if (!request.isForMainFrame()) return;
                view.stopLoading();
                _linearErrMsg.setVisibility(View.VISIBLE);
                // -2 is WebViewClient.ERROR_HOST_LOOKUP, reported as no data network; any other
                // code shows a generic connection message with the WebView's own description.
                if(error.getErrorCode() == -2) _txtErrMsg.setText("데이터 네트워크가 연결되어 있지 않습니다.확인바랍니다.");
                else _txtErrMsg.setText("네트웍 연결 오류 \n" + error.getDescription().toString() );

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only status 500 shows the panel. Other HTTP statuses such as 404 are left to the
                // page and to the title check in onPageFinished.
                if(errorResponse.getStatusCode() == 500) {
                    _linearErrMsg.setVisibility(View.VISIBLE);
                    _txtErrMsg.setText(R.string.dlgdesc_startup_loginfail_ioerror);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // dismiss the loading dialog shortly after the page has loaded
                _ownerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                }, 500);

                // A missing page is recognised only by "404" appearing in its title, because
                // onReceivedHttpError reacts to 500 alone.
                if(view.getTitle().contains("404") ){
                    _linearErrMsg.setVisibility(View.VISIBLE);
                    _txtErrMsg.setText("페이지가 존재하지 않습니다. ");
                }
            }



        });

        _webView.setWebChromeClient(new WebChromeClient(){
            // for geolocation
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // Grants geolocation to the requesting origin without retaining it (third argument
                // false), so the WebView asks again on later requests.
                callback.invoke(origin, true, false);
            }
        });

        // Exposed to page scripts as the JSApp object; the three getters let a page identify the
        // native host and the bridge version.
        _webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void call(final String funID, final String params) {
                // Bridge methods are invoked on a WebView background thread, so the work is posted
                // to the UI thread, where starting activities and showing dialogs is allowed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject funParams;
                            // A null params string is treated as an empty object; invalid JSON
                            // throws and lands in the catch below, so the call does nothing.
                            if(params  ==null) funParams = new JSONObject();
                            else  funParams = new JSONObject(params);
                            int idx = -1;
                            // Maps the function name to an index. Unknown names keep -1 and fall
                            // to the no-op default, and a null funID throws here and is caught
                            // below.
                            switch(funID) {
                                case "open_web":
                                    idx = 1;
                                    break;
                                case "close_web":
                                    idx = 2;
                                    break;
                                case "call":
                                    idx = 3;
                                    break;
                                case "alert":
                                    idx = 4;
                                    break;
                                case "new_web":
                                    idx = 0;
                            }
                            switch(idx) {
                                case 0 :
                                    // "new_web" hands the "uri" value, or "url" when "uri" is
                                    // absent, to whatever app can view it. If no app can,
                                    // startActivity throws and the catch swallows it.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(funParams.optString("uri", funParams.optString("url"))));
                                    startActivity(intent);
                                    break;
                                case 1:
                                    // The child receives funParams as its own "params", so the
                                    // page supplies "title" and "url" for the new screen.
                                    Intent intent2 = new Intent(getApplication(), WebViewActivity.class);
                                    intent2.putExtra("params", funParams.toString());
                                    // remember this page's url so it can be reloaded on return
                                    _webURL = paramsJobj.optString("url", null);
                                    // With "refresh":1 the child is started for result with
                                    // request code 100, and onActivityResult reloads _webURL when
                                    // it returns; otherwise this page is left as it was.
                                    if(funParams.optInt("refresh", 0) == 1) {
                                        startActivityForResult(intent2, 100);
                                    } else {
                                        startActivity(intent2);
                                    }
                                    break;
                                case 2:
                                    finish();
                                    break;
                                // "call" passes the "phone" value to the dialer; a missing key
                                // gives an empty number.
                                case 3:
                                    String phone = funParams.optString("phone");
                                    onRequestPhoneCall(phone);
                                    break;
                                case 4:
                                    String message = funParams.optString("message");
                                    if (message != null) {
                                        new AlertDialog.Builder(_this)
                                                .setTitle("알림")
                                                .setMessage(message)
                                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .create().show();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch(Exception e) {
                            // Any failure while handling a bridge call is logged and dropped;
                            // nothing is reported back to the page.
                            e.printStackTrace();
                        }
                    }
                });
            }
            // 모든 자바스크립트 인터페이스 함수는 반드시 JavascriptInterface Annotation 을 붙여야 합니다.
            @JavascriptInterface
            public String getClientClassName() {
                return "WebViewActivity";
            }
            @JavascriptInterface
            public int getVersionCode() {
                return 1;
            }
            @JavascriptInterface
            public String getVersion() {
                return "1.0.1";
            }
        } , "JSApp");
        ConnectivityManager cm = (ConnectivityManager)_this.getSystemService(Context.CONNECTIVITY_SERVICE);  // getSystemService를 사용하여 ConnectivityManager의 인스턴스를 요청
        // Now check if we have a data connection
        if( !AppUtils.isDataNetworkAvaible(cm)) { // Data Network연결 유무 검사
            AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), String.format("데이터 네트워크가 연결되어 있지 않습니다.확인바랍니다."), new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

        } else {
            // The dialog stays up until the delayed hideLoading posted from onPageFinished.
            showLoading("Loading...");
            String url = paramsJobj.optString("url", null);
            if(url != null) {
                _webView.loadUrl(url);
            }
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     */
    private void onRequestPhoneCall(String phone){
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
        // If the helper returns false for the CALL_PHONE check, nothing is dialled; 100 is the
        // request code handed to that helper.
        if (!AppHelper.checkPermissionsAndOpenDialogActivity(new String[]{Manifest.permission.CALL_PHONE}, _this, 100)) {
            return;
        }
        try {
            startActivity(intent);
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _webView.stopLoading();
        // The WebView is detached from its parent first, so destroy() runs on a view no longer in
        // the hierarchy.
        ViewGroup viewGroup = (ViewGroup) _webView.getParent();

        if (viewGroup != null) {
            viewGroup.removeView(_webView); // WebView의 상위 뷰와 연결고리 해제
        }

        _webView.destroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the one used for refresh-enabled child pages; on any result the
        // loading dialog is shown again and the remembered URL reloaded, whatever resultCode says.
        if(requestCode == 100) {
            showLoading("Loading...");
            if(_webURL != null) {
                _webView.loadUrl(_webURL);
            }
        }
    }

    /**
        * @param msg : 새로운 내용물
    */
    public void showLoading(final String msg) {
        // No dialog is created for an activity that is finishing, whose window may already be
        // going away.
        if(isFinishing())
            return;
        // A visible dialog is reused and only its text changes; otherwise a fresh non-cancelable
        // dialog is built with a transparent background over the progress_loading layout.
        if (pdialog == null || !pdialog.isShowing()) {
            pdialog = new AppCompatDialog(this);
            pdialog.setCancelable(false);
            pdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pdialog.setContentView(R.layout.progress_loading);
            pdialog.show();
        }else {
            loadingMsg(msg);
        }

        ImageView img_loading_frame = (ImageView) pdialog.findViewById(R.id.iv_frame_loading);

        // The frame animation is the image's background; its start is posted to the view so it
        // runs after the dialog's layout is attached.
        AnimationDrawable frameAnimation = (AnimationDrawable) img_loading_frame.getBackground();
        // Start the animation (looped playback by default).
        img_loading_frame.post(new Runnable() {
            @Override
            public void run() {

                frameAnimation.start();
            }
        });
        TextView tv_progress_message  = (TextView)pdialog.findViewById(R.id.tv_progress_message);
        // A null or empty msg keeps the text already set by the layout or an earlier call.
        if(!TextUtils.isEmpty(msg))
            tv_progress_message.setText(msg);

    }

    /**
        * @param msg : 새로운 내용물
    */
    public void loadingMsg(final String msg) {
        // Changes the text only while a dialog is showing; otherwise it does nothing.
        if (pdialog!= null && pdialog.isShowing()) {

            TextView tv_progress_message  = (TextView)pdialog.findViewById(R.id.tv_progress_message);
            if(!TextUtils.isEmpty(msg))
                tv_progress_message.setText(msg);

        }

    }

    /**
     * Shared by showLoading, loadingMsg and hideLoading; holds the latest loading dialog, or null
     * before the first showLoading.
     */
    AppCompatDialog pdialog;

     /**
        *@brief show loading close
        *@ Memo Method:   hideLoading
        *@ Memo Incoming variables: None
    */
    public void hideLoading() {
        // Does nothing when no dialog exists or it is already dismissed, so the delayed call after
        // every page finish can repeat freely.
        if(pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
        }
    }
}
