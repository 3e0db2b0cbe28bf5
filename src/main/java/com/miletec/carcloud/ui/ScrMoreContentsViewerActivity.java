/*
 * Shows web content in a WebView, using the page URL, title and "sitectl" flag passed in as intent
 * extras. onCreate sets up three things: a chrome client that moves the progress bar, a view
 * client that sends non-web links to other apps, and, unless sitectl is set, a "JSApp" bridge
 * through which page script can open pages, close this screen, dial or alert. When the main page
 * fails to load, the view client stops loading and shows the in-layout error panel instead. The
 * sitectl flag also changes Back handling to walk page history, then require a second press within
 * two seconds.
 */
package com.miletec.carcloud.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miletec.carcloud.R;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONObject;

/**
 * 서비스 컨텐츠 보여주는 액티비티
 *
 */
public class ScrMoreContentsViewerActivity extends CZCommonActivity {
	private static boolean _trace;
	/**
	 * When true, both error callbacks skip the error panel and defer to the WebView's default
	 * handling.
	 */
	private static boolean showHttpError = false;			// 디버깅용 http 에러시에 오류메시지창 보여주지 않고 오류 메시지 내용을 화면에 보여줌
	
	private WebView _webView;
	private WebSettings _webViewSettings;
	private LinearLayout _linearErrMsg;

	/**
	 * Read once from the "sitectl" extra; when true the JSApp bridge is not installed and Back
	 * walks WebView history before leaving.
	 */
	private boolean _siteCtl = false;
	/**
	 * Time of the last Back press that only showed the exit toast; starting at 0 means the first
	 * press at the start of history always shows the toast.
	 */
	long _backBtnTouchTime = 0;

	@Override
	public void onDestroy() {
		_webView = null;
		_webViewSettings = null;
		_linearErrMsg = null;
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_morecontentsviewer);

		// Tags the root frame with the part of TAG after its last dot, e.g. "a.b.Foo" gives "Foo";
		// with no dot, lastIndexOf gives -1 and the whole TAG is used.
		AppHelper.attachDbgNameTag(this, findViewById(R.id.frameview), TAG.substring(TAG.lastIndexOf('.') + 1));

		activateBackButton(R.id.layout_back);
		
		final String title = getIntent().getStringExtra("title");
		final String pageUrl = getIntent().getStringExtra("url");
		// Defaults to false when the extra is absent, which keeps the JavaScript bridge enabled.
		_siteCtl = getIntent().getBooleanExtra("sitectl", false);
		if (_trace) Log.i(TAG, "url: "+ pageUrl);

		if(findViewById(R.id.textview_title) != null) ((TextView) findViewById(R.id.textview_title)).setText(title);
		
		_linearErrMsg = (LinearLayout) findViewById(R.id.linear_errmsg);
		// Hidden until one of the error callbacks decides the main page failed.
		_linearErrMsg.setVisibility(View.GONE);
		
		_webView = (WebView)findViewById(R.id.webview);

		// 로딩 상태바 보여주기
		final ProgressBar _webLoadingProgressbar = (ProgressBar) findViewById(R.id.webloading_progressBar);
		_webLoadingProgressbar.setMax(100);
		// Uses the same 0 to 100 scale that onProgressChanged reports.
		_webLoadingProgressbar.setProgress(1);

		_webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url,
					String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				_webLoadingProgressbar.setProgress(newProgress);
			}
		});

		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				_webLoadingProgressbar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				_webLoadingProgressbar.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning false lets the WebView load the URL itself; returning true means the
				// link was handed to another activity.
				if(url == null) return false;

				Log.e(TAG, "url:"+url);

				if (url.startsWith("http://") || url.startsWith("https://"))
				{
					return false; // loaded by webview
				} else if (url.startsWith("intent")) // chrome browser
				{
					Intent intent;
					try {
						// For intent: URIs, the component and selector are cleared and BROWSABLE
						// is added, so the intent resolves only to activities that accept
						// browsable links. If none is installed, the store page for the URI's
						// package opens instead. Without a package, the method returns false.
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException e) {
						e.printStackTrace();
						return false;
					}
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					try {
						startActivity(intent);
						return true;
					} catch (ActivityNotFoundException e) {
						String packageName = intent.getPackage();
						if (packageName != null) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
							return true;
						}
					}
					return false;
				} else {
					try {
						// Any other scheme, such as tel: or mailto:, goes to ACTION_VIEW. If
						// starting it throws, the exception is logged and the URL falls back to
						// the WebView.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}

					return false;
				}
			}

			  @Override
				  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					  if(showHttpError){
						  super.onReceivedError(view, request, error);
						  return ;
					  }

					  // Before Lollipop the error is neither shown nor passed to the default
					  // handler.
					  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						  return;
					  }

					  String requestURL = request.getUrl().toString();

					  // A null or unparsable pageUrl throws MalformedURLException here, so the
					  // error falls through to default handling.
					  try {
						  URL uPageUrl = new URL(pageUrl);
						  URL uRequestURL = new URL(requestURL);
						  if (uPageUrl.equals(uRequestURL)) {
							  view.stopLoading();
							  TextView errMsgText = (TextView) findViewById(R.id.txt_errmsg);
							  _linearErrMsg.setVisibility(View.VISIBLE);
							  errMsgText.setText("연결할 수 없습니다.\n네트워크 상태를 확인바랍니다.");
							  return;
						  }
					  } catch (MalformedURLException e) {
						  e.printStackTrace();
					  }

					  super.onReceivedError(view, request, error);
				  }
			@Override
				  public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
					  if(showHttpError){
						  super.onReceivedHttpError(view, request, response);
						  return ;
					  }

					  String requestURL = request.getUrl().toString();

					  try {
						  URL uPageUrl = new URL(pageUrl);
						  URL uRequestURL = new URL(requestURL);
						  if (uPageUrl.equals(uRequestURL)) {
							  view.stopLoading();
							  TextView errMsgText = (TextView) findViewById(R.id.txt_errmsg);
							  int statusCode = response.getStatusCode();
							  // 500 and 404 get fixed messages. Any other code, e.g. 403, is shown
							  // inside the generic message through the %d format.
							  if(statusCode == 500){
								  Log.e(TAG, "HTTP Error: "+ response.getStatusCode());
								  Log.e(TAG, ""+ response.getData());
								  errMsgText.setText("서버 에러로 컨텐츠 로드에 실패하였습니다.");
							  }else if(statusCode ==404){
								  errMsgText.setText("서버에서 컨텐츠를 로드할 수 없습니다.\n(Not Found)");
							  }else{
								  errMsgText.setText(String.format("알수 없는 에러가 발생하였습니다.(status:%d)\n본사로 연락바랍니다.", statusCode));
							  }
							  _linearErrMsg.setVisibility(View.VISIBLE);
							  return;
						  }
					  } catch (MalformedURLException e) {
						  e.printStackTrace();
					  }

					  super.onReceivedHttpError(view, request, response);
		}

		});

		// Page script sees the bridge as the global object JSApp, registered only for non-sitectl
		// pages.
		if (!_siteCtl) {

			_webView.addJavascriptInterface(new Object()

					{
						@JavascriptInterface
						public String getVersion() {
							return "1.0.1";
						}

						@JavascriptInterface
						public int getVersionCode() {
							return 1;
						}

						@JavascriptInterface
						public void call(final String funID, final String params) {
							// Bridge methods run on a WebView background thread, so this work
							// moves to the UI thread before starting activities or showing
							// dialogs.
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										// Null params become an empty object. Malformed JSON or an
										// unknown key is caught below, so that call just logs a
										// stack trace and does nothing.
										final JSONObject ex_extra = (params == null) ? new JSONObject() : new JSONObject(params);

										switch (funID) {
											case "new_web":
												/* new_web 기본 브라우저 열기. URL을 직접 열 때 유용 */
											{
												// The "uri" key takes precedence over "url".
												Intent _intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ex_extra.optString("uri", ex_extra.optString("url"))));
												startActivity(_intent);
											}
											break;
											case "open_web":
												/* 새로운 웹화면 보기 */
											{
												// Starts another instance of this screen without the
												// sitectl extra, so the new page also gets the JSApp
												// bridge.
												final Intent _intent = new Intent(getApplication(), ScrMoreContentsViewerActivity.class);

												_intent.putExtra("title", ex_extra.optString("title"));
												_intent.putExtra("url", ex_extra.optString("url", null));
												startActivity(_intent);
											}
											break;
											case "close_web":
												// Closes only this instance; an earlier viewer
												// started through open_web stays on the back stack.
												finish();
												break;
											case "call": {
												String phone = ex_extra.optString("phone");
												// Reaches the dialer through onRequestPhoneCall,
												// which may stop early on the permission check.
												onRequestPhoneCall(phone);
											}
											break;
											case "alert":
												String message = ex_extra.optString("message");
												if (message != null) {
													new AlertDialog.Builder(_this)
															.setTitle("알림")
															.setMessage(message)
															.setPositiveButton("확인", new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int which) {
																}
															})
															.create().show();
												}
												break;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}

						@JavascriptInterface
						public String getClientClassName() {
							return "ScrMoreContentsViewerActivity";
						}
					}, "JSApp");
		}

		_webViewSettings = _webView.getSettings();
		_webViewSettings.setBuiltInZoomControls(false);
		_webViewSettings.setUseWideViewPort(true);
		_webViewSettings.setLoadWithOverviewMode(true);
		_webViewSettings.setLoadsImagesAutomatically(true);
		_webViewSettings.setJavaScriptEnabled(true);
		_webViewSettings.setMediaPlaybackRequiresUserGesture(false);

		if (_trace) Log.e(TAG, String.format("load webpage : %s", pageUrl));
		_webView.loadUrl(pageUrl);
	}

	@Override
	public void onBackPressed() {
		if (_siteCtl) {
			if (_webView.canGoBack()) {
				_webView.goBack();
			} else {
				// Example: a toast at 10,000 ms, then a press at 11,500 ms gives a difference of
				// 1,500 and leaves; a press at 12,500 ms instead gives 2,500, which shows the
				// toast again and resets the time.
				if (System.currentTimeMillis() - _backBtnTouchTime < 2000) {
					super.onBackPressed();
				} else {
					_backBtnTouchTime = System.currentTimeMillis();
					Toast.makeText(this, "한번 더 누르면 사이트를 빠져나갑니다.", Toast.LENGTH_SHORT).show();

				}
			}
		} else {
			// Without sitectl, Back closes the screen at once and ignores page history.
			super.onBackPressed();
		}
	}

	private void onRequestPhoneCall(String phoneNumber) {
		final Intent _intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ phoneNumber));

		// Uses request code 100. When the check returns false, the method returns and the dial
		// intent is dropped rather than retried.
		if (!AppHelper.checkPermissionsAndOpenDialogActivity(new String[]{android.Manifest.permission.CALL_PHONE}, _this, 100))
			return;

		try {
			// ACTION_DIAL only fills in the number in the dialer; a SecurityException is logged
			// and ignored.
			startActivity(_intent);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService czRemote)
	{
		// Adds nothing to the base behaviour; the remote service is not used on this screen.
		super.onResumeOnCZRemote(czRemote);
	}
}
