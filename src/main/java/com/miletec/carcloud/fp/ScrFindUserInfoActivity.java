package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.cruzplus.serv.ICruzplusService;

/**
 *  <pre>
 *  ▶ ID/PW 찾기 Activity
 *  </pre>
 *          
 */
public class ScrFindUserInfoActivity extends CZCommonActivity {
    
	private WebView webview = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scr_find_idpw) ;
		

		webview = (WebView)findViewById(R.id.webview_find);
		// - shouldOverrideUrlLoading 제정의 하여 redirect 기능 사용
        webview.setWebViewClient(new WebClient());
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService service) {
		super.onResumeOnCZRemote(service);

		getIService() ;
		String query_addr = null ;
		try {
			// The page address comes from the service config. On RemoteException nothing is
			// loaded.
			query_addr = "https://" + getIService().getCfgStringProperty("cfg.query_addr") + "/v21/lost.jsp" ;
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}
		
		// Settings are reapplied and the page reloads on every remote resume.
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);//자바스크립트 사용 허용
		webSettings.setBuiltInZoomControls(true);//줌 컨트롤 허용
		webSettings.setUseWideViewPort(true);//넓은 뷰포트 허용 
		webSettings.setLoadWithOverviewMode(true);//컨텐츠가 웹뷰보다 클 경우 스크린 크기에 맞게 조정
		webview.loadUrl(query_addr);
	}

	class WebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // Loads each navigation in this WebView itself. Returning true cancels the default
		    // handling, so links stay inside the app.
		    view.loadUrl(url);
		    return true;
		}

	}
	
}
