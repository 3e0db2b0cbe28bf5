/*
 * Renders a home-screen card that shows four headlines from an RSS feed, one of them with its
 * picture in a WebView, plus a count of the remaining entries. When the card renders its own data,
 * an update call runs refreshContents on an AsyncTask thread. refreshContents reads the feed URL
 * and encoding option from the creating params, parses the feed once per instance, picks a random
 * entry with an image plus the three after it, and posts the view changes to the owner handler.
 * Tapping the card opens a list activity with the whole cached item array.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.RssParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

@Deprecated
public class ScrFragHomeCardRSSDisplay extends ScrFragHomeCommon {

    private final String TAG = getClass().getName();
    private static final boolean trace = false;
    private static final String RSS_LINK = "http://www.motorian.kr/?feed=rss2&cat=13";
    /**
     * Parsed feed entries as JSON objects, kept for the card's lifetime; refreshContents fills it
     * only on its first run, and goRssPageList sends it on to the list screen.
     */
    JSONArray _items = null;
    /**
     * The four entries shown, chosen on the worker thread in refreshContents and read later by the
     * posted view runnable.
     */
    JSONObject item1; JSONObject item2; JSONObject item3; JSONObject item4;
    private WebView _webImage; private TextView _text1; private TextView _text2; private TextView _text3; private TextView _text4;
    /**
     * Cleared after the first parse attempt, so later updates reshuffle the cached entries without
     * reading the feed again, even if that attempt left _items null.
     */
    boolean isFirst = true;
    String _page_url = "";
    Boolean _useEncodeParse = true;
    private View _contentsView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so a recreated view hierarchy gets the same widgets back
        // instead of a fresh layout.
        if(_contentsView == null)
            _contentsView = inflater.inflate(R.layout.homefrag_rss_display, container, false);

        LinearLayout pll = (LinearLayout) _contentsView.findViewById(R.id.linear_total);
        pll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goRssPageList();
            }
        });

        TextView ctvTitle = (TextView)_contentsView.findViewById(R.id.textview_title);
        if(ctvTitle != null && getCreatingParams().has("title")) {
            ctvTitle.setText(getCreatingParams().optString("title"));
        }
        _webImage = (WebView)_contentsView.findViewById(R.id.img_url);
        _text1 = (TextView)_contentsView.findViewById(R.id.txt1);
        _text2 = (TextView)_contentsView.findViewById(R.id.txt2);
        _text3 = (TextView)_contentsView.findViewById(R.id.txt3);
        _text4 = (TextView)_contentsView.findViewById(R.id.txt4);
        // The remaining-count row stays hidden until data arrives; the posted runnable in
        // refreshContents makes it visible again.
        LinearLayout lladd = (LinearLayout) _contentsView.findViewById(R.id.layout_additional);
        lladd.setVisibility(View.GONE);
        return _contentsView;
    }

    @Override
    public void onUpdateContents(JSONObject jsonContentConditions) {
        // Only cards that load their own data fetch the feed here; a NullPointerException thrown
        // while starting the refresh is ignored.
        if (super.isDataRenderingBySelf()) {
            try {
                onUpdateContentsBySelf();
            } catch (NullPointerException npe) {
            }
        }
    }

    public void onUpdateContentsBySelf() {
        long t1 = System.currentTimeMillis();
        // Network reading and parsing are kept off the calling thread by handing them to
        // AsyncTask's shared executor; any exception there is only printed.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshContents();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    int total = 0;
    void refreshContents() {

        _page_url = getCreatingParams().optString("rss_url");
        // An absent or empty rss_url falls back to the built-in feed, and content encoding in the
        // parser defaults to on.
        if (_page_url == null || _page_url.equals(""))
            _page_url = RSS_LINK;
        _useEncodeParse = getCreatingParams().optBoolean("use_content_encode", true);

        if (isFirst) {
            RssParser parser = new RssParser(_useEncodeParse);
            try {
                _items = parser.parse(getInputStream(_page_url));
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            isFirst = false;
        }
        // Nothing is drawn when parsing produced no entries, so the progress bar stays visible.
        if(_items == null || _items.length() <= 0) return;
        total = _items.length();
        Random randomGenerator = new Random();
        // Scans forward from a random entry for the first one with a non-empty img_url. For
        // example, with 5 entries, a start of 3 and no image at 3 or 4, the index reaches 5 and is
        // reset to 0.
        int randomPage = randomGenerator.nextInt(_items.length());

        do {
            try {
                if (!((JSONObject) _items.get(randomPage)).opt("img_url").equals(""))
                    break;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            randomPage++;
        } while (randomPage < total);

        if (randomPage >= total)        // 끝까지 첨부 이미지가 없는 경우는 맨처음 아이템이 첨부이미지를 가지고 있는것으로 간주..
            randomPage = 0;

        try {
            item1 = (JSONObject) _items.get(randomPage); // 랜덤으로 뽑아줌.
            // The next three entries follow item1 and wrap to the start of the array. For example,
            // with 5 entries and item1 at 3, item2 is 4, item3 wraps to 0 and item4 is 1; with a
            // single entry, all four are the same object.
            int nextPage = randomPage + 1;
            if (nextPage < _items.length()) {
                item2 = (JSONObject) _items.get(nextPage);
            } else {
                nextPage = 0;
                item2 = (JSONObject) _items.get(nextPage);
            }
            nextPage += 1;
            if (nextPage < _items.length())
                item3 = (JSONObject) _items.get(nextPage);    // 그다음페이지
            else {
                nextPage = 0;
                item3 = (JSONObject) _items.get(nextPage);
            }
            nextPage += 1;
            if (nextPage < _items.length())
                item4 = (JSONObject) _items.get(nextPage);    // 그다음페이지
            else
                item4 = (JSONObject) _items.get(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Android views must be changed on the thread that created them, so the picture, titles
        // and count are applied in a runnable posted to the owner handler; errors there are
        // printed, not thrown.
        getActivityOwnerHandler().post(new Runnable() {
            @Override
            public void run() {
                try{
                    _run();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            public void _run() {
                ProgressBar progressBar= (ProgressBar)_contentsView.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
                // Wide viewport, overview mode and a 10 percent initial scale load the page zoomed
                // out so the whole image fits the card.
                if(item1 != null && _webImage != null) {

                    _webImage.getSettings().setUseWideViewPort(true); //html size setting
                    _webImage.getSettings().setLoadWithOverviewMode(true);
                    _webImage.setInitialScale(10);

                    _webImage.loadUrl(item1.optString("img_url"));

                    // Links followed inside the picture page load in the same WebView rather than
                    // leaving it.
                    _webImage.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String webUrl) {
                            view.loadUrl(webUrl);
                            return true;
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            view.getSettings().setLoadsImagesAutomatically(true);
                        }
                    });

                    _text1.setText(item1.optString("title"));
                }
                if(item2 != null) _text2.setText(item2.optString("title"));
                if(item3 != null) _text3.setText(item3.optString("title"));
                if(item4 != null) _text4.setText(item4.optString("title"));

                LinearLayout lladd = (LinearLayout) _contentsView.findViewById(R.id.layout_additional);
                lladd.setVisibility(View.VISIBLE);
                TextView tvsTotal = (TextView)_contentsView.findViewById(R.id.textview_additional);
                // The tail counts entries beyond the four shown and never drops below zero: 10
                // entries give 6, and 3 entries give 0.
                tvsTotal.setText(getResources().getString(R.string.homecard_rss_tail, Math.max(0, total - 4)));
            }
        });
    }

    /**
     * Opens a plain URLConnection to the feed; an IOException yields null instead of a stream.
     */
    public InputStream getInputStream(String url){
        InputStream inputStream = null;
        try{
            URL href = new URL(url);
            URLConnection connection = href.openConnection();
            inputStream = connection.getInputStream();
        }catch(IOException e){
            // unreachable feed yields no stream
        }
        return inputStream;
    }

    /**
     * Starts the list activity, looked up by class name, with the cached entries as a JSON string
     * and the card's current title. Any failure, including no entries loaded yet, ends in an alert
     * dialog.
     */
    public void goRssPageList(){
        Intent intent;
        try {
            intent = new Intent(getActivity(), Class.forName("com.miletec.carcloud.fp.ScrHomeRssPageActivity"));
            intent.putExtra("items", _items.toString());
            intent.putExtra("title", ((TextView)_contentsView.findViewById(R.id.textview_title)).getText().toString());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.showSafeAlertDialog(getActivity(), "ERROR", String.format("can't open page: %s", e.getMessage()));
        }
    }
}
