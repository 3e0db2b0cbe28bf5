package com.miletec.cruzplus.web;

import android.util.Log;

import com.miletec.cruzplus.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 호출 객체를 정의
 */
@Deprecated
public class CZWebMethod {
	/**
	 * 로그 출력 유무
	 */
	public static boolean _traceLog = false;
	/**
	 * 클래스 명
	 */
	private String TAG = this.getClass().getName();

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
	private JSONObject _reqParams = new JSONObject();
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
	private JSONObject _resParams = new JSONObject();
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
	private int _recalMaxCount = 3;

	/**
	 * Build one call per instance: set the URL and parameters, add contents, then invoke. The
	 * results stay in the object until recyle resets them before reuse.
	 */
	public CZWebMethod() {
	}

	/**
	 * 재사용 전에 사용하던 내부 객체들을 초기화 시킨다.
	 */
	public void recyle() {
		this._str.setLength(0);
		this._url = null;
		if (_reqParams != null) {
			// A new object replaces the old one, so a JSONObject taken earlier from getResultParam
			// keeps its values.
			this._reqParams = new JSONObject();
		}
		if (_resParams != null) {
			this._resParams = new JSONObject();
		}
		this._onReceiveResultListener = null;
		this._onRedirectOccuredEventListener = null;
		this._recalMaxCount = 3;

		if (this._reqContentsList != null) {
			this._reqContentsList.clear();
		}
		if (this._resContentsList != null) {
			this._resContentsList.clear();
		}
		this._resParamStr = null;
	}

	/**
	 * recall 실행 최대 회수(최초 requset와 redirect 이후 재송신 포함)
	 * 
	 * @param recallMaxCount
	 *            1보다 크거나 같은 수를 지정해야 한다.
	 * @return
	 */
	public CZWebMethod setMaxRecallCount(int recallMaxCount) {
		this._recalMaxCount = recallMaxCount;
		return this;
	}

	/**
	 * 요청 매개변수에 reqid를 설정한다.
	 * 
	 * @param methodId
	 * @return
	 */
	public CZWebMethod setMethodID(String methodId) {
		try {
			this._reqParams.put("reqid", methodId);
		} catch (JSONException e) {
			// skip. never apperred
		}
		return this;
	}

	/**
	 * 매개변수를 추가한다.
	 * 
	 * @param paramName
	 *            매개변수명
	 * @param paramValue
	 *            매개변수값
	 * @return
	 */
	public CZWebMethod putParam(String paramName, String paramValue) {
		try {
			this._reqParams.put(paramName, paramValue);
		} catch (JSONException e) {
			// skip. never apperred
		}
		return this;
	}

	/**
	 * 메쏘드 실행 URL
	 * 
	 * @param methodURL
	 * @return
	 */
	public CZWebMethod setMethodURL(String methodURL) {
		this._url = methodURL;
		return this;
	}

	/**
	 * content를 추가한다.
	 * 
	 * @param contentStr
	 *            : 컨텐츠 문자열
	 * @return
	 */
	public CZWebMethod addContents(String contentStr) {
		if (this._reqContentsList == null) {
			this._reqContentsList = new ArrayList<String>();
		}
		this._reqContentsList.add(contentStr);
		return this;
	}

	/**
	 * 웹메쏘드 결과 수신리스너
	 * 
	 * @param listener
	 * @return
	 */
	public CZWebMethod setOnReceiveResultListener(OnReceiveResultListener listener) {
		this._onReceiveResultListener = listener;
		return this;
	}

	/**
	 * redirect 발생 이벤트 처리 리스너
	 * 
	 * @param listener
	 * @return
	 */
	public CZWebMethod setRedirectEventListener(OnRedirectOccuredListener listener) {
		this._onRedirectOccuredEventListener = listener;
		return this;
	}

	/**
	 * 실행 결과
	 * 
	 * @return
	 */
	public JSONObject getResultParam() {
		return this._resParams;
	}

	/**
	 * get result contents
	 * 
	 * @return content string list
	 */
	public String[] getResultContents() {
		// Returns null, not an empty array, when nothing was received. The array is a fresh copy,
		// so changing it leaves the stored list alone.
		if ((_resContentsList == null) || (_resContentsList.size() == 0)) {
			return null;
		}
		String returnStrings[] = new String[_resContentsList.size()];
		try {
			_resContentsList.toArray(returnStrings);
			return returnStrings;
		} finally {
		}
	}

	/**
	 * 구성된 매개변수와 콘텐츠를 이용해 웹메쏘드 호출을 수행한다. 정상 결과가 수신되면 매개변수 및 콘텐츠 수신 결과를
	 * OnReceiveResultListener 객체를 통해 전송하며, 결과는 메모리에도 저장 된다.
	 * 
	 * @throws IOException
	 * @see getResultParam
	 * @see getResultContents
	 */
	public void invoke() throws IOException {

		try {
			/* 일부 웹메쏘드 호출 필수 매개변수 기본값 설정. 버전이 변경된 경우 이부분 수정 필요 */
			this._reqParams.put("ver", "1.1");

			// A null or empty list gives none, one item gives single, and any other size gives multiple.
			if ((_reqContentsList == null) || (_reqContentsList.size() == 0)) {
				this._reqParams.put("ctype", "none");
			} else {
				if (_reqContentsList.size() == 1) {
					this._reqParams.put("ctype", "single");
				} else {
					this._reqParams.put("ctype", "multiple");
				}
			}
			
			// lang 및 cntry에 대한 값을 지속적으로 갱신한다.
			Locale currLocale = Locale.getDefault();
			// Read on every invoke so a locale change between calls reaches the server.
			this._reqParams.put("lang", currLocale.getLanguage());
			this._reqParams.put("cntry", currLocale.getCountry());

			/* 최초 호출 매개변수 스트링 작성 */
			// request message
			this._str.setLength(0);
			// request param
			this._str.append("reqparam=").append(this._reqParams.toString());

			if ((_reqContentsList != null) && (_reqContentsList.size() > 0)) {
				int contentCount = _reqContentsList.size();
				// contents list
				this._str.append("&contents=");
				// Contents are joined with ",\r\n"; "{a}" and "{b}" give "&contents={a},\r\n{b}".
				for (int i = 0; i < contentCount; i++) {
					if (i != 0) {
						this._str.append(",\r\n");
					}
					this._str.append(this._reqContentsList.get(i).toString());
				}
			}

			try {
				/* 자동 재호출 처리 루프 시작 (최대 _recalMaxCount회) */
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
						// Logged even when _traceLog is off; the whole body is also carried in the
						// exception message.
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
					// The parameter block runs from the first '{' to the first '}' inclusive.
					// Response parameters must therefore be flat, because a nested object would
					// cut the block short and the JSON parse would fail.
					this._resParamStr = rcvMsg.substring(pos, pos2 + 1);
					this._resParams = new JSONObject(this._resParamStr);

					/* redirect url이 있는지 확인한다. 있다면 redirect 수행을 한다. */
					String redirectStr = this._resParams.optString("redirect", null);
					if (redirectStr != null) {
						if (this._onRedirectOccuredEventListener != null) {
							// The listener runs before _url switches and may throw IOException to
							// stop the call. With no listener, a redirect is treated as an error.
							this._onRedirectOccuredEventListener.onRedirectOccured(this._reqParams.getString("reqid"), redirectStr);
						} else {
							throw new IOException("redirect occured to " + redirectStr);
						}
						if (recallCount + 1 >= this._recalMaxCount) {
							throw new IOException("redirect occured to " + redirectStr);
						}
						// The request body is built once before the loop, so the same body is
						// posted again to the redirect address.
						this._url = redirectStr;
						continue;
					}

					/* contents type checking */
					if (this._resContentsList == null) {
						// nothing to do
					} else {
						// The list object is kept but emptied, so contents from an earlier call
						// are not returned with this response.
						this._resContentsList.clear();
					}

					String contentType = null;
					if (this._resParams.has("ctype")) {
						contentType = this._resParams.getString("ctype");
					} else {
						contentType = "none";
					}

					if (!contentType.equals("none")) {
						// Searching from pos2 skips the parameter block, so the text "contents="
						// inside a parameter value is not taken as the content marker.
						int pos3 = rcvMsg.indexOf("contents=", pos2);
						if (pos3 == -1) {
							throw new IOException("bad format msg returned(3)");
						}
						// Steps past the 9 characters of "contents=" so the next search starts in
						// the content data.
						pos3 += 9;
						boolean single = contentType.equals("single");
						// With ctype "single", exactly one '{' block is read and any later one is
						// ignored. With any other value, blocks are collected until no '{'
						// remains, and zero blocks are accepted.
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
						// Runs before invoke returns; getResultParam and getResultContents give
						// the same values afterwards.
						this._onReceiveResultListener.onReceiveResult(this, this._resParams, getResultContents());
					}

					// 정상 결과를 수신하면 종료한다.
					break;
				}
				/* 자동 재호출 처리 루프 끝 */

			} finally {
				/* 맴버 변수 초기화 */
				if (this._str != null) {
					// Runs on success and on every exception, so the buffer never keeps an old
					// request body.
					this._str.setLength(0);
				}
			} // try ...finally

		} catch (JSONException e) {
			// Every JSONException reaches callers as an IOException with the original as cause.
			// This includes an unparsable resparam block and a redirect arriving when reqid was
			// never set.
			throw new IOException(e);
		}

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
		public void onReceiveResult(CZWebMethod webMethod, JSONObject resParams, String[] resContents);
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
		public static final int ERR_NOTSUPPORTID = 6;
		/**
		 * 아직 회원 가입을 하지 않은 경우로, 회원 가입 전에는 해당 기능이 제공되지 않는 경우 발생
		 */
		public static final int ERR_NOTREGUSER = 7;
		/**
		 * 이미 등록된 이용자 이거나 이미 등록된 차량
		 */
		public static final int ERR_ALREADYEXIST = 8;
		/**
		 * 차대번호 유효 체크 실패
		 */
		public static final int ERR_BADVEHICLEID = 9;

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

		/**
		 * The message is kept both as the Throwable message and in _errMsg.
		 */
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
			// For example, code 5 with message "x" prints "code:5/msg:x".
			return new StringBuffer("code:" + this._errCode).append("/msg:").append(this._errMsg).toString();
		}

	} /* end class InvokeFailException */

}
