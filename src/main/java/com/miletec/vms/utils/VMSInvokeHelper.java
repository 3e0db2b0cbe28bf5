/*
 * Posts a JSON object's fields as a URL-encoded form to a URL and parses the reply as JSON,
 * following any "redirect" field in the reply by posting the same data again. Failures reach
 * callers only as IOException.
 */
package com.miletec.vms.utils;

import com.miletec.carcloud.lib.HttpLib;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VMSInvokeHelper {

    private final static boolean _trace = false;

    public static JSONObject invokeJSONFun(String funUrl, JSONObject postData) throws IOException {
        try {
            StringBuilder postStr = new StringBuilder();
            int counter = 0;
            Iterator<String> keys = postData.keys();
            while ( keys.hasNext() ) {
                String key = keys.next();
                // The post-increment makes the first key return 0, so only later pairs get a
                // leading "&"; {a:1, b:"x y"} becomes "a=1&b=x+y".
                if ( 0 != counter++ ) {
                    postStr.append("&");
                }
                postStr.append(key);
                postStr.append("=");
                // Each value is turned to text before encoding, so numbers and nested objects are
                // sent as their string form.
                postStr.append(URLEncoder.encode(postData.opt(key).toString(), "utf-8"));
            }
            String sendStr;
            sendStr = postStr.toString();

            postStr.setLength(0);
            String responseStr = HttpLib.sendHttpPostRequest(funUrl, "application/x-www-form-urlencoded; charset=utf-8", sendStr);

            JSONObject retVal = new JSONObject(responseStr);
            // the server may point to another url; repeat the call there with the same data
            if ( retVal.has("redirect") ) {
                funUrl = retVal.getString("redirect");
                // Each redirect adds one recursive call with the unchanged postData; the last
                // non-redirect reply is what gets returned.
                return invokeJSONFun(funUrl, postData);
            }

            return retVal;

        } catch (JSONException e) {
            // A reply that does not parse as a JSON object, or whose redirect is not a string,
            // ends up here.
            throw new IOException("bad return format");
        } catch (ConnectException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (HttpLib.HttpResponseException e) {
            // Non-success HTTP replies are reported with only their status code.
            throw new IOException("genie bad http return: " + e.getStatusCode());
        }
    }
}
