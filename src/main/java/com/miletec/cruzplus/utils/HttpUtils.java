/*
 * Sends one blocking HTTP POST or GET and returns the response body as text. Each call turns
 * keep-alive off for the process, sets a connect timeout, adds optional headers taken from a JSON
 * options object, and treats any status other than 200 as an IOException. The body is read line by
 * line, and each line is trimmed and ended with CRLF.
 */
package com.miletec.cruzplus.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless static helpers; each call opens and disconnects its own connection.
 */
@Deprecated
public class HttpUtils {

    /**
     * Connect timeout in milliseconds, used when there are no options or no "socket.timeout" key.
     */
    public static final int CONNECTION_TIMEOUT = 8000 ;

    /**
     * Same as the three-argument form with no options.
     */
    @Deprecated
    public static String requestSimpleHttpPost(String urlStr, String body) throws IOException{
        return requestSimpleHttpPost( urlStr, body, null );
    }
    /**
     * optJO may hold "socket.timeout" in ms and a "headers" array of objects with "name", "value"
     * and an optional "settype". A settype of "append" adds another value for the name, and
     * anything else replaces it. A 200 response returns the body; other codes throw "bad res:
     * <code>", and a malformed URL throws "malform: <url>".
     */
    @Deprecated
    public static String requestSimpleHttpPost(String urlStr, String body, JSONObject optJO) throws IOException{

        String ret = "";
        URL url;
        // A JVM-wide system property, so it affects every later connection in the process.
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            // With {"socket.timeout": 3000}, connecting may take 3000 ms; without the key it gets
            // 8000. No read timeout is set here.
            connection.setConnectTimeout(optJO==null? CONNECTION_TIMEOUT: optJO.optInt("socket.timeout", CONNECTION_TIMEOUT));
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(true);

            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.setRequestProperty("Accept-Encoding","");

            if(optJO!=null){
                JSONArray headerCollect=optJO.optJSONArray("headers");
                if(headerCollect!=null){
                    for(int i=0;i<headerCollect.length();i++){
                        JSONObject head = headerCollect.optJSONObject(i);
                        // The loop stops at the first entry that is not an object, so in
                        // [{"name":"A","value":"1"}, 5, {...}] only A is applied.
                        if(head==null){
                            break;
                        }
                        String name = head.optString("name",null);
                        String value = head.optString("value",null);
                        // Entries lacking a name or value are skipped, and the loop goes on.
                        if(name!=null&&value!=null){
                            String settype = head.optString("settype", "set");
                            if(settype.equals("append")){
                                connection.addRequestProperty(name,value);
                            }else{
                                connection.setRequestProperty(name,value);
                            }
                        }
                    }
                }

            }

            // All headers must be set before this call, because opening the output stream starts
            // the request.
            out = connection.getOutputStream();
            // The body is encoded as UTF-8, matching the charset in the default Content-Type.
            out.write(body.getBytes("UTF-8"));
            out.flush();
            out.close();

            // Finishes sending and waits for the status line.
            int responseCode = connection.getResponseCode();
            if ( responseCode == HttpURLConnection.HTTP_OK ) {
                InputStream ins = connection.getInputStream();
                // Decodes with the platform default charset.
                InputStreamReader in = new InputStreamReader( ins );
                BufferedReader buff = new BufferedReader( in );
                String line;
                StringBuilder vSb = new StringBuilder();
                try {
                    while ((line = buff.readLine()) != null) {
                        // For example, "  ok " becomes "ok\r\n"; the last line also gets CRLF even
                        // if the server sent none.
                        vSb.append(line.trim() + "\r\n");
                    }
                    ret = vSb.toString();
                } finally {
                    try {
                        buff.close();
                    } catch (IOException ignored) {
                    }
                    vSb.setLength( 0 );
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                    try {
                        ins.close();
                    } catch (IOException ignored) {
                    }
                }

            } else { // Warning URL IO Exception
                // Any other code, including other 2xx codes such as 204, becomes an IOException.
                throw new IOException( "bad res: " + responseCode );
            }

        } catch (MalformedURLException e) {
            // Only a malformed URL is rewrapped; other IOExceptions propagate unchanged.
            throw new IOException( "malform: " + urlStr );
        } finally {
            // On success the stream is already closed; this covers failures between opening and
            // closing it.
            if ( null != out ) {
                try {

                    out.close();
                } catch (IOException ignored) {

                }
            }

            try {
                if ( null != connection ) {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
            }
        }
        return ret;
    }

    @Deprecated
    public static String requestSimpleHttpGet(String urlStr) throws IOException{
        return requestSimpleHttpGet( urlStr, null );
    }
    @Deprecated
    public static String requestSimpleHttpGet( String urlStr,  JSONObject optJO) throws IOException{

        String ret = "";
        URL url;
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection connection = null;
        try {
            url=new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");
            connection.setConnectTimeout(optJO==null? CONNECTION_TIMEOUT: optJO.optInt("socket.timeout", CONNECTION_TIMEOUT));
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(true);

            // GET 방식에서는 application/x-www-urlencode 를 제거해야 한다.
            connection.setRequestProperty("Cache-Control", "no-cache");

            // Applies the same header rules as the POST variant, including stopping at the first
            // non-object entry.
            if(optJO!=null){
                JSONArray headerCollect=optJO.optJSONArray("headers");
                if(headerCollect!=null){
                    for(int i=0;i<headerCollect.length();i++){
                        JSONObject head = headerCollect.optJSONObject(i);
                        if(head==null){
                            break;
                        }
                        String name = head.optString("name",null);
                        String value = head.optString("value",null);
                        if(name!=null&&value!=null){
                            String settype = head.optString("settype", "set");
                            if(settype.equals("append")){
                                connection.addRequestProperty(name,value);
                            }else{
                                connection.setRequestProperty(name,value);
                            }
                        }
                    }
                }

            }

            // Sends the GET and waits for the status line; connect failures surface here as
            // IOException.
            int responseCode = connection.getResponseCode();
            if ( responseCode == HttpURLConnection.HTTP_OK ) {
                InputStream ins = connection.getInputStream();
                InputStreamReader in = new InputStreamReader( ins );
                BufferedReader buff = new BufferedReader( in );
                String line;
                StringBuilder vSb = new StringBuilder ();
                try {
                    while ((line = buff.readLine()) != null) {
                        vSb.append(line.trim() + "\r\n");
                    }
                    ret = vSb.toString();
                } finally {
                    try {
                        buff.close();
                    } catch (IOException ignored) {
                    }
                    vSb.setLength( 0 );
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                    try {
                        ins.close();
                    } catch (IOException ignored) {
                    }
                }

            } else { // Warning URL IO Exception
                throw new IOException( "bad res: " + responseCode );
            }

        } catch (MalformedURLException e) {
            throw new IOException( "malform: " + urlStr );
        } finally {
            try {
                if ( null != connection ) {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
            }
        }

        return ret;
    }

}
