/*
 * Sends JSON requests to a web service as an AES-encrypted, Base64-encoded body with fixed
 * vmsg_ver and vmsg_body headers, then parses the reply as JSON. invokeWebMethod is the public
 * entry point: it takes a URL, an AES key and a request object, posts through the OkHttp-based
 * _vssHttpPostRequest2, copies the measured request and response sizes into the result, and fails
 * unless the reply's rescode is 0. _vssHttpPostRequest does the same encryption over
 * HttpURLConnection, reads an optional socket timeout from its options and counts header bytes in
 * its request size. Size figures move between the methods through a caller-supplied Properties
 * object.
 */
package com.miletec.carcloud.lib;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VssHelper{
    /**
     * Milliseconds; used only by the HttpURLConnection variant as its default connect timeout.
     */
    private final static int TCP_CONNECTION_TIMEOUT=10000;
    private final static String TAG="com.miletec.carcloud.lib.VssHelper";

    private static final boolean debug_trace=false;
    private static final boolean debug_security_trace=false;

    /**
     * Each pair of hex digits becomes one byte, high digit shifted left 4: "1f" gives 1<<4 + 15 =
     * 31; s must have an even length.
     */
    private static byte[] _hexStringToByteArray(String s){
        int len=s.length();
        byte[] ret=new byte[len/2 ];
        for(int i=0;i<len;i+=2){
            ret[i/2]=(byte)((Character.digit(s.charAt(i),16)<<4)+Character.digit(s.charAt(i+1),16));
        }
        return ret;
    }


    /**
     * statics must not be null here because the sizes are written into it; invokeWebMethod always
     * supplies a fresh object.
     */
    private static String _vssHttpPostRequest2(URL url,byte [] aes_key,String req_body,Properties options,Properties statics) throws EncodingFailException,IOException {
        Response resp = null;
        String retstr=null;
        SecretKeySpec aes_key_spec=null;

        byte [] req_body_encoded=null;
        Cipher aes_chiper=null;


        String vssMsgVer;
        String vssMsgBody;

        try {
            // Key sizes other than 16, 24 or 32 bytes fail in init with InvalidKeyException, which
            // is rethrown as EncodingFailException.
            aes_chiper = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes_key_spec = new SecretKeySpec(aes_key, "AES");
            aes_chiper.init(Cipher.ENCRYPT_MODE, aes_key_spec);
            req_body_encoded = Base64.encode(
                    aes_chiper.doFinal(req_body.getBytes("UTF-8")),
                    Base64.NO_WRAP
            );
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new EncodingFailException(e);
        }

        vssMsgVer="1.1";
        vssMsgBody="V1Level/text";


        // No timeouts are set, so OkHttp's defaults apply, and failed connections are retried.
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(null)
                .retryOnConnectionFailure(true)
                .build();

        // The body is the bare Base64 text, not key=value pairs, although the declared content
        // type is form-urlencoded.
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8")
                , req_body_encoded);

        Request request = new Request.Builder()
                .addHeader("vmsg_ver", vssMsgVer)
                .addHeader("vmsg_body", vssMsgBody)
                .url(url)
                .post(body)
                .build();

        try {
            resp = client.newCall(request).execute();
            if(!resp.isSuccessful()){
                throw new IOException(String.format("http response %d ,%s",resp.code(),resp.message()));
            }
            retstr = resp.body().string();
            // Both figures are character counts of the plain JSON request and the reply string,
            // not of the encrypted bytes on the wire.
            statics.put("request_length",req_body.length());
            statics.put("response_length",retstr.length());

        }finally {
            if(resp!=null){
                try{
                    resp.close();
                }catch (Exception ex){}
            }
        }

        return retstr;
    }




    /**
     * Unlike the OkHttp variant, this accepts null options and statics and reports sizes closer to
     * what is sent.
     */
    private static String _vssHttpPostRequest(URL url, byte [] aes_key, String req_body, Properties options, Properties statics) throws EncodingFailException,IOException
    {
        OutputStream os=null;
        HttpURLConnection conn = null;
        BufferedReader br=null;
        StringBuilder sb=null;
        String retstr=null;
        SecretKeySpec aes_key_spec=null;
        byte [] req_body_arry=null;
        byte [] req_body_encoded=null;
        Cipher aes_chiper=null;


        String vssMsgVer;
        String vssMsgBody;

        try {
            aes_chiper = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes_key_spec = new SecretKeySpec(aes_key, "AES");
            aes_chiper.init(Cipher.ENCRYPT_MODE, aes_key_spec);
            req_body_encoded = Base64.encode(
                    aes_chiper.doFinal(req_body.getBytes("UTF-8")),
                    Base64.NO_WRAP
            );
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new EncodingFailException(e);
        }

        req_body_arry = req_body_encoded;

        vssMsgVer="1.1";
        vssMsgBody="V1Level/text";

        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");

        // options may set "socket.timeout" in milliseconds, for example "5000"; a missing or
        // non-numeric value keeps the 10000 default.
        int conn_timeout=TCP_CONNECTION_TIMEOUT;
        try{
            if(options!=null){
                conn_timeout = Integer.parseInt(options.getProperty("socket.timeout",Integer.toString(TCP_CONNECTION_TIMEOUT)));
            }
        }catch (Exception ex){}

        conn.setConnectTimeout(conn_timeout);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        conn.setRequestProperty("vmsg_ver", vssMsgVer);
        conn.setRequestProperty("vmsg_body", vssMsgBody);

        if(statics!=null){
            int rl = 0;
            // request_length sums the lengths of every header name and value the connection
            // reports plus the encoded body; for the two custom headers alone that is 8+3+9+12 =
            // 32.
            for(String k:conn.getRequestProperties().keySet()){
                rl+=k.length();
                String v = conn.getRequestProperty(k);
                if(v!=null){
                    rl+=v.length();
                }
            }
            rl+=req_body_arry.length;
            statics.put("request_length", rl);
        }

        try{
            os=conn.getOutputStream();
            os.write(req_body_arry);
            os.flush();
            os.close();
            // Clearing os after the normal close stops the finally block from closing it a second
            // time.
            os=null;
        }finally {
            if(os!=null){
                try {
                    os.close();
                }catch (IOException ex){
                }finally {
                    os=null;
                }
            }
        }

        //receive the response from the server
        if(statics!=null){
            // This is the Content-Length the server declares, -1 when it sends none.
            statics.put("response_length",conn.getContentLength());
        }
        try{
            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            sb = new StringBuilder();
            String line;
            int line_cnt=0;
            while((line = br.readLine()) != null)
            {
                // Lines are rejoined with CRLF and the final terminator is dropped: "a\nb\n"
                // becomes "a\r\nb".
                if(line_cnt!=0){
                    sb.append("\r\n");
                }
                sb.append(line);
                ++line_cnt;
            }
            retstr=sb.toString();
        }finally {
            if(br!=null) {
                try {
                    br.close();
                } catch (IOException ex){
                }finally {
                    br=null;
                }
            }
            if(sb!=null) {
                sb.setLength(0);sb = null;
            }
        }

        return retstr;
    }

    /**
     * Wraps cipher setup and encryption errors; invokeWebMethod converts it into an IOException.
     */
    private static class EncodingFailException extends Exception{
        public EncodingFailException(Throwable e){ super(e);}
    }
    /**
     * retCode carries the reply's rescode, or -1 when that field is absent; toString shows both
     * code and description.
     */
    public static class VssWebInvokeFailException extends Exception{
        public static int ERRCODE_UNKNOWNDOMAIN=0x0101;
        public static int ERRCODE_REQUESTFORMATERROR=0x0102;
        public static int ERRCODE_UNKNOWNERR=0x0999;


        private int retCode;
        private String retDesc;
        public VssWebInvokeFailException(int retCode,String retDesc){
            super(retDesc);
            this.retCode=retCode;
            this.retDesc=retDesc;
        }
        @Override
        public String toString(){
            return String.format("Invoke error(retcode:%d,desc:%s)",retCode,retDesc);
        }

        public int getResCode(){return retCode;}
        public String getResDesc(){return retDesc;}
    }


    public static JSONObject invokeWebMethod(String statsDomain, String keyString,JSONObject requestBody)throws IOException, VssWebInvokeFailException {
        // The key arrives as Base64 text and is decoded with default flags into the raw AES key
        // bytes.
        return invokeWebMethod(statsDomain, Base64.decode(keyString,Base64.DEFAULT),requestBody);
    }
    public static JSONObject invokeWebMethod(String statsDomain, byte[] keyArry,JSONObject requestBody)throws IOException, VssWebInvokeFailException {
        JSONObject jobj=null;
        String retstr=null;
        // Collects request_length and response_length from the post so they can be copied into the
        // returned object.
        Properties statics=new Properties();

        try {
            URL url = new URL(statsDomain);
            retstr = _vssHttpPostRequest2(url, keyArry, requestBody.toString(), null, statics);
            // A null or empty reply becomes "" and fails JSON parsing, which ends up as an
            // IOException below.
            jobj = new JSONObject(retstr != null ? retstr : "");
            jobj.put("request_length", statics.get("request_length"));
            jobj.put("response_length", statics.get("response_length"));
            // A missing rescode reads as -1, so only an explicit 0 counts as success; for example
            // {"rescode":3,"resdesc":"x"} throws with code 3 and "x".
            if(jobj.optInt("rescode",-1) !=0){
                throw  new VssWebInvokeFailException(jobj.optInt("rescode",-1),jobj.optString("resdesc","empty resdesc field"));
            }
        } catch (IOException e2) {
            throw e2;
        }catch (JSONException | EncodingFailException e3) {
            throw new IOException("en-decoding or format error",e3);
        }
        return  jobj;
    }

	

	
	/**
	 * Renders the bytes from offset to the end as lowercase two-digit hex separated by spaces, for
	 * example {0x0A,(byte)0xFF} with offset 0 gives "0a ff".
	 */
	private static String bytesToASCWithSp(byte arry[],int offset){
		StringBuilder sb=null;
		try{
			sb=new StringBuilder();
			for(int i=0;i<arry.length-offset;i++){
				if(i!=0){sb.append(" ");}
				// Masking with 0xFF turns the signed byte into an int from 0 to 255 before
				// formatting.
				sb.append(String.format("%02x", arry[i+offset]&0x0FF));
			}
			return sb.toString();
		}finally{
			// The return value was already built by toString before this runs, so clearing the
			// builder does not change the result.
			if(sb!=null){sb.setLength(0);sb=null;}
		}
	}
}
