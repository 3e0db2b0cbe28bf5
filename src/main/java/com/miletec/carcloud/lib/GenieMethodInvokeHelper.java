/*
 * Sends JSON requests to a remote service and checks its result codes. invokeJSONFun posts a
 * request over HTTP, follows any redirect field by posting the same request to the new URL, and
 * turns parse and HTTP-status failures into IOException. The invokeJSONMethod overloads delegate
 * to InvokeUtils and turn a nonzero or missing rescode, or an InvokeFailException, into
 * GenieMethodInvokeError, which carries an error code and message.
 */
package com.miletec.carcloud.lib;

import com.miletec.carcloud.utils.InvokeUtils;

import java.io.IOException;
import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

public class GenieMethodInvokeHelper {
	private static final boolean _trace=false;
	
	public static JSONObject invokeJSONFun(String url,JSONObject reqjs) throws IOException {
		try {
			
			// Sets ver to JN1.1 only when it is absent, changing the caller's object, so a
			// redirected call finds it already set.
			if(!reqjs.has("ver")) {
				reqjs.put("ver","JN1.1");
			}
			String retstr = HttpLib.sendHttpPostRequest(url,"application/json; charset=utf-8",reqjs.toString());
			JSONObject result=new JSONObject(retstr);
			// The redirect target replaces url, and the same reqjs is posted again recursively.
			if(result.has("redirect")) {
				// genie는 다른 url로 redirect 할 수 있음
				return invokeJSONFun(result.getString("redirect"),reqjs);
			} else {
				return result;
			}
		} catch (JSONException e) {
			// A reply that is not a JSON object, or a redirect value that is not a string,
			// surfaces as IOException.
			throw new IOException("bad return format");
		} catch (ConnectException e) {
			throw e;
		} catch(IOException e) {
			throw e;
		} catch (HttpLib.HttpResponseException e) {
			// HTTP status errors carry their status code in the message.
			throw new IOException("genie bad http return: "+e.getStatusCode());
		}
	}
	
	public static JSONObject invokeJSONMethod(String methodName,JSONObject params) throws GenieMethodInvokeError {
		try {
			JSONObject retval=InvokeUtils.invokeJSONMethod(methodName, params);
			// A reply without rescode counts as -1, so it is treated as an error too.
			int rescode=retval.optInt("rescode",-1);
			if(rescode!=0) {
				throw new GenieMethodInvokeError(rescode, retval.optString("resdesc"));
			} else {
				return retval;
			}
		} catch (InvokeUtils.InvokeFailException e) {
			throw new GenieMethodInvokeError(e);
		}
	}
	
	/**
	 * Same as the overload above, with a read timeout passed on to InvokeUtils.
	 */
	public static JSONObject invokeJSONMethod(String methodName,JSONObject params,int readtimeout) throws GenieMethodInvokeError {
		try {
			JSONObject retval=InvokeUtils.invokeJSONMethod(methodName, params,readtimeout);
			int rescode=retval.optInt("rescode",-1);
			if(rescode!=0) {
				throw new GenieMethodInvokeError(rescode, retval.optString("resdesc"));
			} else {
				return retval;
			}
		} catch (InvokeUtils.InvokeFailException e) {
			throw new GenieMethodInvokeError(e);
		}
	}
	
	
	/**
	 * The constants name rescode values, but the constructors accept any int.
	 */
	public static class GenieMethodInvokeError extends InvokeUtils.InvokeFailException {
		public static final int	ERRCODE_NO	 				= 0;
		public static final int	ERRRCODE_SERVERDISABLED		= 1;
		public static final int	ERRCODE_BADREQUESTFORMAT	= 2;
		public static final int	ERRCODE_UNSUPPORT_VERSION	= 3;
		public static final int	ERRRCODE_FAILTOAUTHORIZE	= 4;
		public static final int	ERRRCODE_BADUSERSESSION		= 5;
		public static final int	ERRRCODE_SERVER_RUNTIME_ERR	= 6;
		public static final int	ERRCODE_BADREQID			= 8;
		public static final int	ERRRCODE_BADVEHICLEID		= 9;
		public static final int ERRCODE_UNKNOWN				= 99;

		/**
		 * Copies the code and message from the wrapped failure and keeps it as the cause.
		 */
		public GenieMethodInvokeError(InvokeUtils.InvokeFailException cause) {
			super(cause.getErrCode(),cause.getErrMsg(),cause);
		}
		public GenieMethodInvokeError(int errcode, String rmsg) {
			super(errcode,rmsg);
		}
		public GenieMethodInvokeError(int errcode, String errMsg, Throwable cause) {
			super(errcode, errMsg, cause);
		}
	}
}
