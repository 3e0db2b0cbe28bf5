package com.miletec.carcloud.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON request to a JSON-method server and returns its JSON reply. The reply is returned
 * as it is; checking its rescode is left to the caller (see GenieMethodInvokeHelper).
 */
public class InvokeUtils {
	/**
	 * Any failure to reach the server or read its reply: an I/O error, a status other than 2xx or
	 * a reply that is not a JSON object. It is negative, as callers take negative codes for "the
	 * server could not be reached", and differs from the server rescodes (0-9, 99) and from the
	 * -1 that stands for a missing rescode.
	 */
	public static final int INVOKE_FAILCODE_COMMIOERR = -100;

	private static final int CONNECT_TIMEOUT = 8000;
	private static final int READ_TIMEOUT = 30000;

	public static class InvokeFailException extends Exception {
		private int _errCode;
		private String _errMsg;

		public InvokeFailException(int errCode, String errMsg) {
			super(errMsg);
			_errCode = errCode;
			_errMsg = errMsg;
		}

		public InvokeFailException(int errCode, String errMsg, Throwable cause) {
			super(errMsg, cause);
			_errCode = errCode;
			_errMsg = errMsg;
		}

		public int getErrCode() {
			return _errCode;
		}

		public String getErrMsg() {
			return _errMsg;
		}
	}

	/**
	 * For example "http://" and "host:22080/vss/base/get.json.jsp" give
	 * "http://host:22080/vss/base/get.json.jsp".
	 */
	public static String makeURL(String scheme, String hostAndPath) {
		return scheme + hostAndPath;
	}

	public static JSONObject invokeJSONMethod(String url, JSONObject params) throws InvokeFailException {
		return invokeJSONMethod(url, params, READ_TIMEOUT);
	}

	/**
	 * Puts the method name into params as "reqid" (replacing any there) and posts params.
	 */
	public static JSONObject invokeJSONMethod(String url, String method, JSONObject params) throws InvokeFailException {
		try {
			params.put("reqid", method);
		} catch (JSONException e) {
			throw new InvokeFailException(INVOKE_FAILCODE_COMMIOERR, "bad request: " + e.getMessage(), e);
		}
		return invokeJSONMethod(url, params);
	}

	/**
	 * The body is params.toString() in UTF-8, sent as "application/json; charset=utf-8".
	 */
	public static JSONObject invokeJSONMethod(String url, JSONObject params, int readTimeoutMs) throws InvokeFailException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(readTimeoutMs);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			OutputStream out = conn.getOutputStream();
			try {
				out.write(params.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}

			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new InvokeFailException(INVOKE_FAILCODE_COMMIOERR, "bad http status: " + status);
			}

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				byte[] buff = new byte[4096];
				int n;
				while ((n = in.read(buff)) != -1) {
					body.write(buff, 0, n);
				}
			} finally {
				in.close();
			}
			return new JSONObject(body.toString("UTF-8"));
		} catch (JSONException e) {
			throw new InvokeFailException(INVOKE_FAILCODE_COMMIOERR, "bad reply format: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new InvokeFailException(INVOKE_FAILCODE_COMMIOERR, "comm io error: " + e, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
