/*
 * Shows a single notice in a WebView. The notice's title and web_uri come from a JSON string in
 * the "params" intent extra. A relative web_uri is resolved against the notice host. Links the
 * page follows to http or https addresses are handed to an external app rather than loaded inside
 * the view.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.miletec.carcloud.R;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrNotiViewerActivity extends CZCommonActivity {
    private static boolean _trace = false;

    private WebView _webView;
    private WebSettings _webViewSettings;

    private SimpleDateFormat notiDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notiviewer);
        AppHelper.attachDbgNameTag(this, findViewById(R.id.frameview), TAG.substring(TAG.lastIndexOf('.') + 1));

        JSONObject params = new JSONObject();
        try {
            // Malformed JSON in "params" is caught, leaving params empty so the defaults below
            // apply.
            params = new JSONObject(getIntent().getStringExtra("params"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(_trace) Log.e(TAG, params.toString());

        activateBackButton(R.id.layout_back);

        String title = params.optString("title", "no title");
        if (findViewById(R.id.textview_title) != null) {
            ((TextView) findViewById(R.id.textview_title)).setText(title);
        }

        _webView = (WebView) findViewById(R.id.webview);

        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });

        _webViewSettings = _webView.getSettings();
        _webViewSettings.setUseWideViewPort(true);
        _webViewSettings.setLoadWithOverviewMode(true);
        // JavaScript is enabled, and the wide-viewport and overview settings fit the page's width
        // to the screen.
        _webViewSettings.setJavaScriptEnabled(true);

        String web_uri = params.optString("web_uri", "");
        if (!web_uri.startsWith("https://") && !web_uri.startsWith("http://")) {
            // Here a slash is inserted after "/vms", so a relative web_uri is given without a
            // leading slash; an empty one loads the bare "/vms/" path.
            web_uri = String.format("https://%s/vms/%s", "notice.example", web_uri);
        }
        _webView.loadUrl(web_uri);
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService czService) {
        super.onResumeOnCZRemote(czService);
    }

    private void testData() {

    }
}
