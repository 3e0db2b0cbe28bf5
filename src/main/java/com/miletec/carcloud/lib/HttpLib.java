/*
 * Static helpers that run blocking HTTP calls with OkHttp: a GET, a POST with a raw body, a POST
 * whose form fields come from a JSON object, and a streamed file download. Each call builds its
 * own client with an 8-second connect timeout and no connection retry. The three request methods
 * return the whole response body as a string and turn any non-2xx status into an
 * HttpResponseException that carries the status and body. A legacy download path copies a plain
 * URL stream into a file and reports success as 0 or failure as -1 instead of throwing.
 */
package com.miletec.carcloud.lib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

public class HttpLib {
    /**
     * Seconds, applied only to connecting; the download method adds a separate 30-second read
     * timeout.
     */
    private static final int CONNECTION_TIMEOUT = 8;

    /**
     * Lets callers inspect the server's error payload, since the request methods read the failing
     * response body before throwing.
     */
    public static class HttpResponseException extends Exception {
        String _body;
        int _status;

        public HttpResponseException(int status, String body) {
            super(String.format("http response cose: %d", status));
            _body = body;
            _status = status;
        }

        public String getBody() {
            return _body;
        }

        public int getStatusCode() {
            return _status;
        }
    }

    /**
     * Blocks until the whole body has been read, so it must not run on the main thread.
     */
    public static String sendHttpGetRequest(String url) throws IOException, HttpResponseException {
        Response resp = null;
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(null)
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        try {
            resp = client.newCall(request).execute();
            // The error body is read here because once the response is closed in the finally block
            // it can no longer be read.
            if (resp.isSuccessful() == false) {
                throw new HttpResponseException(resp.code(), resp.body().string());
            }

            return resp.body().string();
        } finally {
            // Runs on both the return and the throw path, after string() has already buffered the
            // body; close errors are ignored so they cannot replace the real result or exception.
            if (null != resp) {
                try {
                    resp.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * contentType is parsed into the media type sent with the body, for example "application/json;
     * charset=utf-8" with a JSON string.
     */
    public static String sendHttpPostRequest(String url, String contentType, String content) throws IOException, HttpResponseException {
        Response resp = null;
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(null)
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        RequestBody body = RequestBody.create(MediaType.parse(contentType), content);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        try {
            resp = client.newCall(request).execute();
            if (resp.isSuccessful() == false) {
                throw new HttpResponseException(resp.code(), resp.body().string());
            }

            return resp.body().string();
        } finally {
            if (null != resp) {
                try {
                    resp.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Flattens param into a form-encoded POST; for example {"a":1,"b":true} is sent as a=1&b=true.
     */
    public static String sendHttpPostRequest(String url, JSONObject param) throws IOException, HttpResponseException {
        Response resp = null;
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(null)
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        FormBody.Builder builder = new FormBody.Builder();
        Iterator<String> it = param.keys();
        while(it.hasNext()) {
            String item = it.next();
            try{
                // Each value is stringified with toString, so nested objects are sent as their
                // JSON text; a key whose conversion throws is left out of the form.
                builder.add(item, param.opt(item).toString());
            }catch (Exception ex){
                //DO_NOTHING
            }
        }
        FormBody body = builder
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        try {
            resp = client.newCall(request).execute();
            if (resp.isSuccessful() == false) {
                throw new HttpResponseException(resp.code(), resp.body().string());
            }

            return resp.body().string();
        } finally {
            if (null != resp) {
                try {
                    resp.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Streams the body of url into dest_file and returns the number of bytes written; a non-2xx
     * status becomes an IOException that includes the status code.
     */
    public static long simpleFileDownloadFromWeb(Context contxt, String url, File dest_file) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        ResponseBody responseBody = null;
        BufferedSource source = null;
        long downloaded = 0;
        BufferedSink sink = null;
        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException(String.format("fail to download, err code:%d", response.code()));
            }

            responseBody = response.body();
            long contentLength = responseBody.contentLength();
            source = responseBody.source();

            // Okio.sink(File) opens the file for writing from the start, so any earlier content of
            // dest_file is replaced.
            sink = Okio.buffer(Okio.sink(dest_file));
            Buffer sinkBuffer = sink.buffer();
            long bytesRead = 0;



            // Reading straight into the sink's own buffer avoids an extra copy, and emit() pushes
            // those bytes to the file on every pass so memory stays bounded; for example a
            // 20000-byte body may arrive as 8192, 8192 and 3616 bytes.
            while ((bytesRead = source.read(sinkBuffer, 8192)) != -1) {
                Log.e("AAA", String.format("%d bytesRead", bytesRead));
                sink.emit();
                downloaded += bytesRead;
                // Percent is downloaded*100/contentLength with integer division: after 8192 of
                // 20000 bytes it logs 40% with 11808 left.
                Log.e("AAA", String.format("%d%% progressed (%d last)", (int) ((downloaded * 100) / contentLength), contentLength - downloaded));
            }
            Log.e("AAA", String.format("100%% done"));
        } catch (IOException ex) {
            throw ex;
        } finally {
            // Flushing before close writes out any bytes still buffered, on the error path as
            // well; errors while closing are only printed so they do not hide the result.
            try {
                if(sink!=null){
                    sink.flush();
                    sink.close();
                }
                if (source != null) {
                    source.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only reached when the copy finished, because any IOException has already been rethrown.
        return downloaded;
    }

    /**
     * Returns 0 once the stream reaches its end and -1 on any Throwable, after removing the
     * partial file it had opened.
     */
    public static int simpleFileDownloadFromWeb_deprecated(Context contxt, String url, String filename, boolean abs_or_rel_path, boolean private_file) {
        InputStream is = null;
        FileOutputStream fos = null;
        String fullpath = null;

        try {
            is = new URL(url).openStream();

            // True treats filename as a file-system path; false creates it in the app's private
            // files directory through the Context.
            if (abs_or_rel_path == true) {
                fullpath = filename;
                fos = new FileOutputStream(fullpath);
            } else {
                fullpath = filename;
                int mode = 0;
                // Mode 0 keeps the file private to the app; otherwise MODE_WORLD_READABLE is
                // added.
                if (private_file == false) {
                    mode |= Context.MODE_WORLD_READABLE;
                }
                fos = contxt.openFileOutput(fullpath, mode);
            }

            byte[] buff = new byte[4096];
            while (true) {
                int readbyte = is.read(buff);
                if (readbyte == -1) {
                    // Returning here still runs the outer finally, which closes both streams.
                    return 0;
                }

                fos.write(buff, 0, readbyte);
            }
        } catch (Throwable e) {
            try {
                if (null != fos) {
                    // The stream is closed and set to null before the delete so the later finally
                    // blocks skip closing it again.
                    try {
                        fos.close();
                        fos = null;
                    } catch (Exception e1) {
                    }
                    try {
                        new File(fullpath).delete();
                    } catch (Exception e2) {
                    }
                }

                e.printStackTrace();
                return -1;
            } finally {
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (Exception e3) {
                    }
                }
                if (null != is) {
                    try {
                        is.close();
                    } catch (Exception e4) {
                    }
                }
            }
        } finally {
            // Covers the success return; on failure the inner finally has already closed the
            // streams.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e3) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e4) {
                }
            }
        }
    }
}
