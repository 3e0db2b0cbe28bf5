package com.miletec.cruzplus.web;

import android.util.Log;

import com.miletec.cruzplus.utils.HttpUtils;
import com.miletec.cruzplus.utils.PropSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * <p>
 * API 호출 객체를 정의
 * </p>
 */
public class CZWebMethod0 {
	/**
	 * log 출력 유뮤
	 */
	public static boolean _traceLog = false;
	/**
	 * 클래스 명
	 */
	private String TAG = this.getClass().getName();
	/**
	 * 호출 최대 회수
	 */
	private static final int MAX_RECALL_COUNT = 3;

	/**
	 * 실제 통신할 메시지를 작성하기 위한 버퍼
	 */
	private StringBuffer _str = new StringBuffer();
	/**
	 * 수신된 contents의 값을 담음
	 */
	private ArrayList<String> _resContentsList = null;
	/**
	 * 송신할 매개변수 셋
	 */
	private PropSet _reqParams = new PropSet(5);
	/**
	 * 송신할 content list : 1개 ~ n개 컨텐츠가 존재할 수 있다.
	 */
	private ArrayList<String> _reqContentsList = null;
	/**
	 * 웹메쏘드명이 추가된 웹메쏘드 호출 주소
	 */
	private String _url = null;
	/**
	 * 결과 수신 리스너
	 */
	private OnReceiveResultListener _onReceiveResultListener = null;
	/**
	 * 수신된 매개변수 셋
	 */
	private PropSet _resParams = new PropSet(5);
	/**
	 * 수신된 매개변수 값이 문자열 형태로 담음
	 */
	private String _resParamStr = null;
	/**
	 * 웹메쏘드가 실패해서 다른 주소로 자동 전송되는 경우, 이를 처리해줄 리스너
	 */
	private OnRedirectOccuredListener _onRedirectOccuredEventListener = null;
	/**
	 * 재호출 작업 최대 회수(1보다 크거나 같은 수를 지정해야 한다. 실제 회수는 최초 요청과 리다이렉트 결과에 대한 재요청을 포함하여 계산된다.)
	 */
	private int _recalMaxCount = MAX_RECALL_COUNT;

	/**
	 * Build one call per instance: set the URL and parameters, add contents, then invoke.
	 * Parameters travel as a PropSet in its own string form.
	 */
	public CZWebMethod0() {
	}

	/**
	 * 재사용 전에 사용하던 내부 객체들을 초기화 시킨다.
	 */
	public void recyle() {
		this._str.setLength(0);
		this._url = null;
		if (this._reqParams != null) {
			// The same PropSet instance is kept, so a reference taken earlier from reqParams or
			// getResultParam sees the cleared state.
			this._reqParams.clear();
		}
		if (this._resParams != null) {
			this._resParams.clear();
		}
		this._onReceiveResultListener = null;
		this._onRedirectOccuredEventListener = null;
		this._recalMaxCount = MAX_RECALL_COUNT;

		if (this._reqContentsList != null) {
			this._reqContentsList.clear();
		}
		if (this._resContentsList != null) {
			this._resContentsList.clear();
		}
		this._resParamStr = null;
	}

	/**
	 * recall 실행 최대 회수(최초 요청과 redirect 이후 재송신 포함)
	 * 
	 * @param recallMaxCount
	 *            1보다 크거나 같은 수를 지정해야 한다.
	 * @return 현재 CZWebMethod0
	 */
	public CZWebMethod0 setMaxRecallCount(int recallMaxCount) {
		this._recalMaxCount = recallMaxCount;
		return this;
	}

	/**
	 * 요청 메시지에 reqid를 설정한다.
	 * 
	 * @param reqId
	 *            요청 메시지 ID
	 * @return 현재 CZWebMethod0
	 */
	public CZWebMethod0 setMethodID(String reqId) {
		this._reqParams.setProperty("reqid", reqId);
		return this;
	}

	/**
	 * 요청 메시지에 데이터를 포함한다. 기존 등록된 매개변수가 이미 있는 경우 기존 매개변수와 값이 교체되며,
	 * 기존 매개변수가 없는 경우 매개변수 키와 값이 새로 등록된다.
	 * 
	 * @param key
	 *            매개변수명
	 * @param value
	 *            매개변수값
	 * @return 현재 CZWebMethod0
	 */
	public CZWebMethod0 putParam(String key, String value) {
		this._reqParams.setProperty(key, value);
		return this;
	}
	
	/**
	 * 요청 메시지 데이터를 관리하는 객체를 반환한다.
	 * 
	 * @return 요청 메시지 데이터를 관리하는 객체
	 */
	public PropSet reqParams() {
		// Returns the live set that invoke sends; invoke later overwrites ver, ctype, lang and
		// cntry in it.
		return this._reqParams; 
	}

	/**
	 * 서버 API 호출 URL
	 * 
	 * @param serverURL
	 * @return
	 */
	public CZWebMethod0 setMethodURL(String serverURL) {
		this._url = serverURL;
		return this;
	}

	/**
	 * content를 추가한다.
	 * 
	 * @param content
	 *            : 컨텐츠 문자열
	 * @return
	 */
	public CZWebMethod0 addContents(String content) {
		if (this._reqContentsList == null) {
			this._reqContentsList = new ArrayList<String>();
		}
		this._reqContentsList.add(content);
		return this;
	}

	/**
	 * 웹메쏘드 결과 수신리스너
	 * 
	 * @param listener
	 * @return
	 */
	public CZWebMethod0 setOnReceiveResultListener(OnReceiveResultListener listener) {
		this._onReceiveResultListener = listener;
		return this;
	}

	/**
	 * redirect 발생 이벤트 처리 리스너
	 * 
	 * @param listener
	 * @return
	 */
	public CZWebMethod0 setRedirectEventListener(OnRedirectOccuredListener listener) {
		this._onRedirectOccuredEventListener = listener;
		return this;
	}

	/**
	 * 실행 결과
	 * 
	 * @return
	 */
	public PropSet getResultParam() {
		return this._resParams;
	}

	/**
	 * get result contents
	 * 
	 * @return content string list
	 */
	public String[] getResultContents() {
		String returnStrings[] = null;
		// Gives null rather than an empty array; the returned array is a copy.
		if ((_resContentsList == null) || (_resContentsList.size() == 0)) {
			return null;
		}
		returnStrings = new String[_resContentsList.size()];
		try {
			_resContentsList.toArray(returnStrings);
			return returnStrings;
		} finally {
		}
	}
	
	/**
	 * 아무 작업도 수행하지 않는다.
	 */
	public void resend() {
	}

	/**
	 * 구성된 매개변수와 콘텐츠를 이용해 웹메쏘드 호출을 수행한다. 정상 결과가 수신되면 매개변수 및 콘텐츠 수신 결과를
	 * OnReceiveResultListener 객체를 통해 전송하며, 결과는 메모리에도 저장 된다.
	 * 
	 * @throws IOException
	 *             서버 API 호출 관련 예외가 발생하는 경우
	 * @see getResultParam
	 * @see getResultContents
	 */
	public void invoke() throws IOException {

		/* 일부 웹메쏘드 호출 필수 매개변수 기본값 설정. 버전이 변경된 경우 이부분 수정 필요 */
		this._reqParams.setProperty("ver", "1.0");
		/* end */
		if (_reqContentsList == null) {
			// A null list gives none, one item gives single, and any other size gives multiple;
			// these keys overwrite caller values of the same name.
			this._reqParams.setProperty("ctype", "none");
		} else {
			if (_reqContentsList.size() == 1) {
				this._reqParams.setProperty("ctype", "single");
			} else {
				this._reqParams.setProperty("ctype", "multiple");
			}
		}
		
		// lang 및 cntry에 대한 값을 지속적으로 갱신한다.
		Locale currLocale = Locale.getDefault();
		// Refreshed on every invoke so a locale change between calls is sent.
		this._reqParams.setProperty("lang", currLocale.getLanguage());
		this._reqParams.setProperty("cntry", currLocale.getCountry());

		/* 최초 호출 매개변수 스트링 작성 */
		// request message
		this._str.setLength(0);
		// request param
		this._str.append("reqparam=").append(this._reqParams.toString());

		if ((_reqContentsList != null) && (_reqContentsList.size() > 0)) {
			int contentCount = _reqContentsList.size();
			// contents list
			this._str.append("&contents=");
			// Items are joined with ",\r\n"; "{a}" and "{b}" become "&contents={a},\r\n{b}".
			for (int i = 0; i < contentCount; i++) {
				if (i != 0) {
					this._str.append(",\r\n");
				}
				this._str.append(this._reqContentsList.get(i).toString());
			}
		}

		/* 자동 재호출 처리 루프 시작 */
		for (int recallCount = 0; recallCount < this._recalMaxCount; recallCount++) {
			/* 서버 호출 */
			if (_traceLog) {
				Log.d(TAG, "WebMethod(" + (recallCount) + "): " + this._url);
				Log.d(TAG, this._str.toString());
			}
			String rcvMsg = HttpUtils.requestSimpleHttpPost(this._url, this._str.toString());
			if (_traceLog) {
				Log.d(TAG, rcvMsg);
			}

			/* 결과 확인 */
			if (!rcvMsg.startsWith("resparam=")) {
				// Logged regardless of _traceLog, and the full body goes into the exception
				// message.
				Log.e(TAG, rcvMsg);
				throw new IOException("bad format msg returned (" + rcvMsg + ")");
			}
			int pos, pos2;
			pos = rcvMsg.indexOf('{');
			if (pos == -1) {
				throw new IOException("bad format msg returned(1)");
			}
			pos2 = rcvMsg.indexOf("}");
			if (pos2 == -1) {
				throw new IOException("bad format msg returned(2)");
			}
			// The parameter block runs from the first '{' to the first '}' inclusive, so a '}'
			// inside a value ends it early.
			this._resParamStr = rcvMsg.substring(pos, pos2 + 1);
			// Cleared before loading so that keys such as redirect from a response handled earlier
			// in this loop do not sit beside the new ones.
			this._resParams.clear();
			this._resParams.loadPropSet(this._resParamStr);

			/* redirect url이 있는지 확인한다. 있다면 redirect 수행을 한다. */
			String redirectStr = this._resParams.getProperty("redirect");
			if (redirectStr != null) {
				if (this._onRedirectOccuredEventListener != null) {
					// The listener runs before _url switches and may throw IOException to abort.
					// Without a listener, a redirect is an error.
					this._onRedirectOccuredEventListener.onRedirectOccured(this._reqParams.getProperty("reqid"), redirectStr);
				} else {
					throw new IOException("redirect occured to " + redirectStr);
				}
				// The body built before the loop is reposted unchanged to the new address.
				this._url = redirectStr;
				if (recallCount + 1 >= this._recalMaxCount) {
					throw new IOException("recall count exceeded, last redirect to " + redirectStr);
				}
				continue;
			}

			/* contents type checking */
			if (this._resContentsList == null) {
				// nothing to do
			} else {
				// Emptied in place so an earlier call's contents are not reported with this
				// response.
				this._resContentsList.clear();
			}

			// When the response omits ctype, no contents are read and the list stays empty.
			String contentType = this._resParams.getProperty("ctype", "none");
			if (!contentType.equals("none")) {
				// Searching from pos2 keeps a "contents=" string inside the parameter block from
				// being taken as the marker.
				int pos3 = rcvMsg.indexOf("contents=", pos2);
				if (pos3 == -1) {
					throw new IOException("bad format msg returned(3)");
				}
				// Steps past the 9 characters of "contents=".
				pos3 += 9;
				boolean single = contentType.equals("single");
				// "single" reads exactly one '{' block and fails if there is none. Other types
				// collect blocks until no '{' remains, and zero blocks are accepted.
				do {
					pos = rcvMsg.indexOf('{', pos3);
					if (pos == -1) {
						if (single) {
							throw new IOException("bad format msg returned(5)");
						}
						break;
					}
					pos3 = rcvMsg.indexOf('}', pos);
					if (pos3 == -1) {
						throw new IOException("bad format msg returned(2)");
					}
					if (this._resContentsList == null) {
						this._resContentsList = new ArrayList<String>();
					}
					this._resContentsList.add(rcvMsg.substring(pos, pos3 + 1).trim());
				} while (!single);
			} // end if(!contentType.equals("none")) {

			/* 결과 콜백 */
			if (this._onReceiveResultListener != null) {
				this._onReceiveResultListener.onReceiveResult(this, this._resParams, getResultContents());
			}

			// 정상 결과를 수신하면 종료한다.
			break;
		}
		/* 자동 재호출 처리 루프 끝 */

	}

	/**
	 * OnReceiveResultListener
	 */
	public interface OnReceiveResultListener {
		/**
		 * 결과 수신시 호출된다.
		 * 
		 * @param webMethod
		 *            수신 웹메쏘드 객체(실행시 전달된 객체)
		 * @param resParams
		 *            수신 매개변수 셋 저장 구문 {param1:value1[,param2:value2][, ...][,
		 *            paramN:valueN]}
		 * @param resContents
		 *            수신 컨텐츠 셋 저장 구문 {content1:contentValue1[,[, paramN:contentValueN]
		 */
		public void onReceiveResult(CZWebMethod0 webMethod, PropSet resParams, String[] resContents);
	}

	/**
	 * redirectEventListener
	 */
	public interface OnRedirectOccuredListener {
		/**
		 * redirect 발생 결과 처리
		 * 
		 * @param reqMethodID
		 *            요청 메쏘드 ID(reqid)
		 * @param redirectUrl
		 *            redirect url 주소
		 * @throws IOException
		 */
		public void onRedirectOccured(String reqMethodID, String redirectUrl) throws IOException;
	}


	public static class InvokeFailException extends Exception {
		private static final long serialVersionUID = -3684179326218769650L;
		
		/**
		 * 세션 값이 유효하지 않음
		 */
		public static final int ERR_INVALID_SESSION = 5;
		/**
		 * 알려지지 않은 외부 시스템에서 발생한 오류
		 */
		public static final int ERR_IOEXCEPTION = 97;
		/**
		 * 서버 이름을 알 수 없음 에러
		 */
		public static final int ERR_UNKNOWNHOST = 98;
		
		/**
		 * Error code
		 */
		private int _errCode = 0;
		/**
		 * Error message
		 */
		private String _errMsg = null;

		public InvokeFailException(int errCode, String errMsg) {
			super(errMsg);
			this._errCode = errCode;
			this._errMsg = errMsg;
		}

		public InvokeFailException(int errCode, String errMsg, Throwable cause) {
			super(errMsg, cause);
			this._errCode = errCode;
			this._errMsg = errMsg;
		}

		public int getErrCode() {
			return this._errCode;
		}

		public String getErrMsg() {
			return this._errMsg;
		}
		
		public String toString() {
			// For example, code 97 with message "x" gives "code:97/msg:x".
			return new StringBuffer("code:"+this._errCode).append("/msg:").append(this._errMsg).toString();
		}

	} /* end class InvokeFailException */

}
