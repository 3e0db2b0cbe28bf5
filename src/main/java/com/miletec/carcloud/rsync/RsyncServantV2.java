package com.miletec.carcloud.rsync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.lib.HttpLib;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.SimpleSOD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class RsyncServantV2 extends Handler {
    private static final String TAG = "RsyncServantV2";
    private static final boolean _trace = false;

    protected final String _hostAddr;
    protected final String _rsyncURL;
    private static final String RSYNC_SUPPORT_URI = "/v21/support.json.jsp";

    public final int REQ_RSYNC = 1;
    private RSyncRealtimeControlAgent _realtimeCtlAgent;
    private Context _applicationCtx;

    public RsyncServantV2(final Class interfaceClass, final Context applicationCtx, String hostAddr) {
        _applicationCtx = applicationCtx;
        _realtimeCtlAgent = new RSyncRealtimeControlAgent(interfaceClass, applicationCtx);
        _hostAddr = hostAddr;
        _rsyncURL = "https://" + _hostAddr + RSYNC_SUPPORT_URI;
    }

    public void destroy() {
        try {
            _realtimeCtlAgent.destroy();
        } catch (Exception ex) {
        } finally {
            _realtimeCtlAgent = null;
        }
    }

    public void print(Writer pw, String msg) throws IOException {
        pw.write(msg); pw.flush();
    }
    public void println(Writer pw, String msg) throws IOException {
        pw.write(msg); pw.write("\r\n"); pw.flush();
    }
    public void printResponse(Writer pw, int errno, String errStr, String body) throws IOException {
        pw.write(errno == 0 ? String.format("+:0 %s", errStr) : String.format("-:%d %s", errno, errStr));
        pw.write("\r\n"); pw.flush();
        if (body != null)
        {
            pw.write(body);
            pw.write("\r\n"); pw.flush();
        }
    }
    public void printResponse(Writer pw, int errno, String errStr) throws IOException {
        printResponse(pw, errno, errStr, null);
    }

    public void onRequestRsyncServ(String reqid, JSONObject params) {
        if (reqid == null) return;
        try {
            if (reqid.equals("rmcs")) {
                String sessionKey = params.optString("usersession");
                sendRsyncResponse(sessionKey, reqid, 0, null);
                String hostaddr = params.optString("host", null);
                _realtimeCtlAgent.startRsyncService(hostaddr, params.optString("usersession"), params.optString("vehicleid"));
            } else if (reqid.equals("upload_dump")) {
                String sessionKey = params.optString("usersession");
                sendRsyncResponse(sessionKey, reqid, 0, null);
                _realtimeCtlAgent.runOnceService("upload_dump", null, params.optString("usersession"), params.optString("vehicleid"));
            } else if (reqid.equals("httpget_nobody") && params.has("url")) {
                String result_url = params.optString("url", null);
                int result = 500;
                try {
                    HttpLib.sendHttpGetRequest(result_url);
                    result = 200;
                } catch(Exception ex) {
                }
                JSONObject result_params = new JSONObject();
                JSONHelper.silentPut(result_params, "result", result);
                sendRsyncResponse(params.optString("usersession"), reqid, 0, result_params);
            } else {
                String sessionKey = params.optString("usersession");
                sendRsyncResponse(sessionKey, reqid, -1, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendRsyncResponse(String sessionKey, String reqid, int rescode, JSONObject rsyncParams) throws IOException {
        JSONObject reqObject = new JSONObject();
        try {
            reqObject.put("ver", "JN1.1")
                    .put("reqid", "rsync_resp")
                    .put("params", new JSONObject()
                            .put("usersession", sessionKey)
                            .put("rescmd", reqid)
                            .put("rescode", rescode)
                            .put("params", rsyncParams));
            JSONObject respObject = GenieMethodInvokeHelper.invokeJSONMethod(_rsyncURL, reqObject);

            if (!respObject.has("rescode")) {
                throw new IOException("no response code from server");
            }
            int resCode = respObject.optInt("rescode", -1);
            if (resCode != 0) {
                throw new IOException(String.format("server err:%d (%s)", respObject.optInt("rescode"), respObject.optString("resdesc")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IOException("unknown error: " + e.getMessage());
        } catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
            e.printStackTrace();
            throw new IOException(e.getErrMsg());
        }
    }

    public class RSyncRealtimeControlAgent {
        ICruzplusService _iService;
        private String _url;
        private Socket _socket = null;
        private Context _applicationCtx;
        private String _sessionKey;
        private String _vehicleid;
        Class _interfaceClass;
        Runnable _ctlTaskRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    runRealtimeControlService();
                } finally {
                    _isRunning = false;
                    try {
                        _applicationCtx.unbindService(_czServiceConnection);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    _iService = null;
                }
            }

            public void runRealtimeControlService() {
                Writer pw = null;
                BufferedReader br = null;
                Reader in = null;
                InputStream ins = null;
                OutputStream ous = null;
                try {
                    int colonIndex = _url.indexOf(":");
                    if (colonIndex == -1) {
                        throw new MalformedURLException("bad format : " + _url);
                    }

                    String host = _url.substring(0, colonIndex);
                    int port = Integer.parseInt(_url.substring((colonIndex + 1)));
                    _socket = new Socket(host, port);
                    ins = _socket.getInputStream();
                    ous = _socket.getOutputStream();
                    in = new InputStreamReader(ins);
                    pw = new OutputStreamWriter(ous);
                    br = new BufferedReader(in);

                    StringBuffer lineBuffer = new StringBuffer();
                    String line;
                    while ((line = SimpleSOD.readLine(lineBuffer, br, RX_TIMEOUT)) != null) {
                        line = line.trim();
                        if (line.startsWith("*")) { /* command */
                            long transition = System.currentTimeMillis();
                            String cmd;
                            String response = "no response\r\n";
                            if (line.startsWith("*vid") || line.startsWith("*vin") || line.startsWith("*clid")
                                    || line.startsWith("*pidscan") || line.startsWith("*cldtc") || line.startsWith("*qrdtc")
                                    || line.startsWith("*qrpdtc") || line.startsWith("*clr_crmsgs") || line.startsWith("*clr_cflts")
                                    || line.startsWith("*clr_cqrmsgs") || line.startsWith("*clr_call") || line.startsWith("*clearmsg")
                                    || line.startsWith("*envsave") || line.startsWith("*load_factory") || line.startsWith("*unlock_load_factory")
                                    || line.startsWith("*nop")) {
                                cmd = line.substring(1);
                                response = _iService.sendVCommMsgs(cmd);
                                if (response == null) {
                                    pw.write("no response\r\n");
                                } else {
                                    pw.write(response); pw.write("\r\n");
                                }
                            } else if (line.startsWith("*jnote ")) {
                                cmd = line.substring(1);
                                response = _iService.sendVCommMsgs(cmd);
                                if (response == null) {
                                    response = "no response\r\n"; /* fill */
                                }
                                pw.write(response); /* no newline */
                            } else if (line.indexOf(' ') == -1) {
                                pw.write("-bad command format"); pw.write("\r\n");
                            } else {
                                cmd = line.substring(1);
                                response = _iService.sendVCommMsgs(cmd);
                                if (response == null) {
                                    pw.write("no response\r\n");
                                } else {
                                    pw.write(response); pw.write("\r\n");
                                }
                            }
                            pw.flush();
                        } else if (line.length() == 0) {
                            printResponse(pw, 104, "empty");
                        } else {
                            String cmd;
                            String param = null;
                            int idx = 0;
                            if ((idx = line.indexOf(' ')) == -1) {
                                cmd = line;
                            } else {
                                cmd = line.substring(0, idx);
                                param = line.substring((idx + 1));
                            }
                            if (cmd.equals("getcfg")) {
                                String str = _iService.getCfgStringProperty(param);
                                printResponse(pw, 0, str != null ? str : "(null)");
                            } else if (cmd.equals("httpget")) {
                                try {
                                    pw.write(HttpLib.sendHttpGetRequest(param));
                                    println(pw, ".");
                                } catch (Exception ex) {
                                    printResponse(pw, 1, ex.getMessage());
                                } finally {
                                    lineBuffer.setLength(0);
                                }
                            } else if (cmd.equals("ppuser")) {
                                String str = _iService.getSyncedServerStringProperty("user", param);
                                printResponse(pw, 0, str != null ? str : "(null)");
                            } else if (cmd.equals("ppvehicle")) {
                                String str = _iService.getSyncedServerStringProperty("vehicle", param);
                                printResponse(pw, 0, str != null ? str : "(null)");
                            } else if (cmd.equals("setcfg")) {
                                if (param == null) {
                                    printResponse(pw, 101, "need param");
                                } else {
                                    int equalIdx = param.indexOf('=');
                                    if (equalIdx < 0) {
                                        printResponse(pw, 102, "bad param");
                                    } else {
                                        String key = param.substring(0, equalIdx);
                                        String value = param.substring(equalIdx + 1);
                                        _iService.setCfgStringProperty(key, value);
                                        printResponse(pw, 0, "ok");
                                    }
                                }
                            } else if (cmd.equals("getintcfg")) {
                                int n = _iService.getCfgIntProperty(param);
                                printResponse(pw, 0, String.format("%d", n));
                            } else if (cmd.equals("setintcfg")) {
                                if (param == null) {
                                    printResponse(pw, 101, "need param");
                                } else {
                                    int equalIdx = param.indexOf('=');
                                    if (equalIdx < 0) {
                                        printResponse(pw, 102, "bad param");
                                    } else {
                                        String key = param.substring(0, equalIdx);
                                        String value = param.substring(equalIdx + 1);
                                        _iService.setCfgIntProperty(key, Integer.parseInt(value));
                                        printResponse(pw, 0, "ok");
                                    }
                                }
                            } else if (cmd.equals("lastfullquery")) {
                                String last_full_query = _iService.getLastReceivedVehicleFullQuerySyncData();
                                if (last_full_query == null) {
                                    printResponse(pw, 0, "empty");
                                } else {
                                    printResponse(pw, 0, "ok", last_full_query);
                                }
                            } else if (cmd.equals("reqfullquery")) {
                                _iService.requestService(18, null);
                                printResponse(pw, 0, "ok");
                            } else if (cmd.equals("lastvdata")) {
                                String last_vdata = _iService.getLastReceivedVehicleSyncData();
                                pw.write(last_vdata != null ? last_vdata : "(null)");
                                println(pw, "\r\n.");
                            } else if (cmd.equals("upload_dump")) {
                                int err = uploadFullQueryDump(_iService);
                                if (err == 0) {
                                    printResponse(pw, 0, "ok");
                                } else {
                                    printResponse(pw, err,
                                            err == 1 ? "no fullquery result"
                                                    : err == 2 ? "json format err"
                                                    : "unknown err");
                                }
                            } else if (cmd.equals("exit")) {
                                printResponse(pw, 0, "bye bye");
                                break;
                            } else if (cmd.equals("jnote")) {
                                if (param == null) {
                                    printResponse(pw, 101, "need param");
                                } else {
                                    if (_iService != null) {
                                        Object retval = CarCloudAppSupporter.runBackendAppFun(_iService, "read_data_set", 0, param, null);
                                        pw.write(JSONHelper.silentToString(retval, 4));
                                        println(pw, "\r\n.");
                                    } else {
                                        printResponse(pw, 101, "iserv null");
                                    }
                                }
                            } else if (cmd.equals("ddlist")) {
                                Object obj = _iService;
                                println(pw, "{}");
                                println(pw, ".");
                                printResponse(pw, 0, "ok");
                            } else if (cmd.equals("ddcommit")) {
                                _iService.commitAll();
                                printResponse(pw, 0, "ok");
                            } else if (cmd.equals("reinit_trans")) {
                                if (_iService != null) {
                                    if (param != null && param.length() > 0) {
                                        _iService.requestService(22, param);
                                    } else {
                                        _iService.requestService(22, null);
                                    }
                                    printResponse(pw, 0, String.format("trans_param:%d", _iService.getCfgIntProperty("mgcfg.trans_param")));
                                }
                            } else if (cmd.equals("getsta")) {
                                Object obj = _iService.getStaStringProperty(param);
                                if (obj == null) {
                                    printResponse(pw, 0, "(null)");
                                } else {
                                    printResponse(pw, 0, obj.toString());
                                }
                            } else {
                                printResponse(pw, 103, "unknown");
                            }
                        }
                        print(pw, ">");
                    }/*end of while*/
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (_socket != null) {
                        try {
                            br.close();
                        } catch (Exception ex) {
                        }
                        try {
                            in.close();
                        } catch (Exception ex) {
                        }
                        try {
                            pw.close();
                        } catch (Exception ex) {
                        }
                        try {
                            ins.close();
                        } catch (Exception ex) {
                        }
                        try {
                            ous.close();
                        } catch (Exception ex) {
                        }
                        try {
                            _socket.close();
                        } catch (Exception ex) {
                        }
                        _socket = null;
                    }
                }
            }
        };
        private Looper _handlerLooper;
        private Handler _handler;
        private ServiceConnection _czServiceConnection = null;
        String _onceCommand = null;

        private boolean _isRunning = false;

        public RSyncRealtimeControlAgent(final Class interfaceClass, Context applicationCtx) {
            _applicationCtx = applicationCtx;
            _interfaceClass = interfaceClass;
            HandlerThread thread = new HandlerThread("rsync servant thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            thread.setDaemon(true);
            thread.start();
            _handlerLooper = thread.getLooper();
            _handler = new Handler(_handlerLooper);
        }

        Runnable _ctlOnceTaskRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    runOnceControlService(_onceCommand);
                } finally {
                    _isRunning = false;
                    try {
                        _applicationCtx.unbindService(_czServiceConnection);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    _iService = null;
                    _onceCommand = null;
                }
            }

            public void runOnceControlService(String cmd) {
                if (cmd.equals("upload_dump")) {
                    try {
                        uploadFullQueryDump(_iService);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        public int uploadFullQueryDump(ICruzplusService iService) throws RemoteException {
            String queryDump;
            iService.requestService(18, null);
            // poll the full query data five times, sleeping 1s after each empty result
            queryDump = null;
            for (int _i = 0; _i < 5; _i++) {
                queryDump = iService.getLastReceivedVehicleFullQuerySyncData();
                if (queryDump == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (queryDump == null) {
                return 1; /* no data err */
            }
            try {
                JSONObject rawdata = new JSONObject(queryDump);
                try {
                    String response = iService.sendVCommMsgs("jnote qrpkts,lnflts");
                    JSONObject resJsonObj = new JSONObject(response);
                    rawdata.put("qrpkts", resJsonObj.optJSONArray("qrpkts"));
                    rawdata.put("lnflts", resJsonObj.optJSONArray("lnflts"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String ver;
                    int vercode;
                    {
                        PackageInfo pi = _applicationCtx.getPackageManager().getPackageInfo(_applicationCtx.getPackageName(), PackageManager.GET_META_DATA);
                        ver = pi.versionName;
                        vercode = pi.versionCode;
                    }
                    rawdata.put("app", new JSONObject()
                            .put("name", "cruzplus")
                            .put("version", ver)
                            .put("version_code", vercode)
                    );
                    rawdata.put("os", new JSONObject().put("name", "android").put("model", android.os.Build.MODEL)
                            .put("sdk", android.os.Build.VERSION.SDK_INT));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                GenieMethodInvokeHelper.invokeJSONMethod("https://" + _hostAddr + RSYNC_SUPPORT_URI,
                        new JSONObject().put("ver", "JN1.1").put("reqid", "psdump")
                                .put("params", new JSONObject().put("usersession", _sessionKey).put("vehicleid", _vehicleid)
                                        .put("rawdata", rawdata)));

            } catch (JSONException ex) {
                return 2; /* json format err */
            } catch (Exception ex) {
                return 3; /* unknown err */
            }
            return 0;
        }

        public boolean isRunning() {
            return _isRunning;
        }

        public boolean runOnceService(String cmd, String legacy, String sessionKey, String vehicleid) {
            _onceCommand = cmd;
            return startRsyncService(null, sessionKey, vehicleid);
        }

        public boolean startRsyncService(String url, String sessionKey, String vehicleid) {
            _url = url;
            _sessionKey = sessionKey;
            _vehicleid = vehicleid;
            if (url != null)
                _onceCommand = null;
            if (_isRunning) {
                stopService();
            }
            if (_isRunning)
                return false;

            Intent service_intent = AppHelper.findExplicitServiceIntent(
                    _applicationCtx,
                    "com.miletec.cruzplus.serv.ICruzplusService",
                    "com.miletec.carcloud"
            );
            _applicationCtx.bindService(service_intent, _czServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    _iService = ICruzplusService.Stub.asInterface(service);
                    _isRunning = true;
                    if (_onceCommand == null)
                        _handler.post(_ctlTaskRunnable);
                    else
                        _handler.post(_ctlOnceTaskRunnable);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.e(TAG, "bind disconnected");
                }
            }, Context.BIND_AUTO_CREATE);
            return true;
        }

        public void stopService() {
            if (_isRunning) {
                try {
                    _socket.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                for (int ii = 0; ii < 10 && _isRunning; ii++) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                }
            }
        }

        public void destroy() {
            if (_isRunning) {
                stopService();
            }

            if (_czServiceConnection != null) {
                try {
                    _applicationCtx.unbindService(_czServiceConnection);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                _handlerLooper.quit();
                _handlerLooper = null;
            } catch (Exception ex) {
            }

        }
    }

    private static final int RX_TIMEOUT = 12000;
}
