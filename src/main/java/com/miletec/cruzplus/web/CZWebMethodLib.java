package com.miletec.cruzplus.web;

import android.os.RemoteException;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.HttpUtils;
import com.miletec.cruzplus.utils.PropSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1. 서비스 별 invoke 를 수행할 URL 로 결정한다.
 * 2. method invoker 를 실행한다.
 */
@Deprecated
public class CZWebMethodLib {
    private static final boolean _trace_req = false;
    private static final boolean _trace_detail = false;

    /**
     * Carries the redirect target out of invokeJSONMethod(String, ...); the exception message and
     * getDirectNewURL both hold the new URL taken from the reply's "redirect" value.
     */
    public static class RedirectException extends Exception {
        String _newurl;

        /**
         * The single argument is both the message passed to super and the stored URL, so
         * getMessage() and getDirectNewURL() return the same string.
         */
        public RedirectException(String errormsg) {
            super(errormsg);
            _newurl = errormsg;
        }

        public String getDirectNewURL() {
            return _newurl;
        }
    }

    @Deprecated
    public static String getInvokeURL(ICruzplusService serv, String svcid)
            throws RemoteException {
        String invokeurl = null;
        // svcid: list_vehicle
        if (svcid.equals("list_vehicle")) {
            invokeurl = serv.getCfgStringProperty("cfg.url.list_vehicle");
            // The fallback runs only when the override property is null; an empty-string override
            // is returned as it is.
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_MGMTVEHICLES_JSON;
        } else if (svcid.equals("accessible") // svcid:
                // accessible
                || svcid.equals("login")) {
            // "accessible" and "login" share the "cfg.url.accessible" key, which is the same key
            // the redirect listeners write, so after a login redirect both names resolve to the
            // stored new URL.
            invokeurl = serv.getCfgStringProperty("cfg.url.accessible");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_LOGINQUERY_JSON;
        } else if (svcid.equals("register")) { // svcid: register
            invokeurl = serv.getCfgStringProperty("cfg.url.register");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_MGRAUTH;
        } else if (svcid.equals("regvehicle")) { // svcid: regvehicle
            invokeurl = serv.getCfgStringProperty("cfg.url.regvehicle");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_MGRVEHICLE;
        } else if (svcid.equals("dnvscript")) { // svcid: dnvscript
            invokeurl = serv.getCfgStringProperty("cfg.url.dnvscript");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_MGMTVEHICLES_JSON;
        } else if (svcid.equals("mflist")) { // svcid: mflist
            invokeurl = serv.getCfgStringProperty("cfg.url.mflist");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_MFCODELIST;
        } else if (svcid.equals("mdlist")) { // svcid: mdlist
            invokeurl = serv.getCfgStringProperty("cfg.url.mdlist");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_MDCODELIST;
        } else if (svcid.equals("mfyearlist")) { // svcid: mfyearlist
            invokeurl = serv.getCfgStringProperty("cfg.url.mfyearlist");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_MFYEARLIST;
        } else if (svcid.equals("classlist")) { // svcid: classlist
            invokeurl = serv.getCfgStringProperty("cfg.url.classlist");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_CLASSLIST;
        } else if (svcid.equals("fuellist")) { // svcid: fuellist
            invokeurl = serv.getCfgStringProperty("cfg.url.fuellist");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_FUELLIST;
        } else if (svcid.equals("oilprice")) { // svcid: oilprice
            invokeurl = serv.getCfgStringProperty("cfg.url.oilprice");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_OILPRICE;
        } else if (svcid.equals("qrth")) {
            // "qrth", "qrhspath", "qrigth" and "qrlastloc" all read the "cfg.url.qrth" override
            // and fall back to the same status path, so one setting moves all four.
            invokeurl = serv.getCfgStringProperty("cfg.url.qrth");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_QRSTS_JSON;
        } else if (svcid.equals("qrhspath")) {
            invokeurl = serv.getCfgStringProperty("cfg.url.qrth");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_QRSTS_JSON;
        } else if (svcid.equals("qrigth")) {
            invokeurl = serv.getCfgStringProperty("cfg.url.qrth");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_QRSTS_JSON;
        } else if (svcid.equals("qrlastloc")) {
            invokeurl = serv.getCfgStringProperty("cfg.url.qrth");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_QRSTS_JSON;
        }
        else if (svcid.equals("vitemlist")) { // svcid: vitemlist
            invokeurl = serv.getCfgStringProperty("cfg.url.vitemlist");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_VITEMLIST_JSON;
        } else if (svcid.equals("vitemreg")) { // svcid: vitemreg
            invokeurl = serv.getCfgStringProperty("cfg.url.vitemreg");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_VITEMREG_JSON;
        } else if (svcid.equals("vitemdel")) { // svcid: vitemdel
            // "vitemdel" reads the "cfg.url.vitemreg" key, so an override set for registration
            // also applies to deletion; its fallback path is the same mgrvitem path as well.
            invokeurl = serv.getCfgStringProperty("cfg.url.vitemreg");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_VITEMDEL_JSON;
        } else if (svcid.equals("vitem_release")) { // svcid: vitem_release
            invokeurl = serv.getCfgStringProperty("cfg.url.vitem_release");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_VITEMRELEAE_JSON;
        } else if (svcid.equals("vitemupdate")) { // svcid: vitemupdate
            invokeurl = serv.getCfgStringProperty("cfg.url.vitemupdate");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_VITEMUPDATE_JSON;
        } else if (svcid.equals("vitemquery")) { // svcid: vitemquery
            invokeurl = serv.getCfgStringProperty("cfg.url.vitemquery");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_VITEMQUERY_JSON;
        } else if (svcid.equals("mainquery")) { // svcid: mainquery
            invokeurl = serv.getCfgStringProperty("cfg.url.mainquery");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_MAINQUERY_JSON;
        } else if (svcid.equals("boardquery")) { // svcid: boardquery
            invokeurl = serv.getCfgStringProperty("cfg.url.boardquery");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_BOARDQUERY_JSON;
        } else if (svcid.equals("loginquery")) { // svcid: loginquery
            invokeurl = serv.getCfgStringProperty("cfg.url.loginquery");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_LOGINQUERY_JSON;
        } else if (svcid.equals("updateaccnt")) { // svcid: updateaccnt
            invokeurl = serv.getCfgStringProperty("cfg.url.updateaccnt");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_ACCNTQUERY_JSON;
        } else if (svcid.equals("updatepasswd")) { // svcid: updatepasswd
            invokeurl = serv.getCfgStringProperty("cfg.url.updatepasswd");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_ACCNTQUERY_JSON;
        } else if (svcid.equals("rules")) { // svcid: rules
            invokeurl = serv.getCfgStringProperty("cfg.url.rules");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_RULESQUERY_JSON;
        } else if (svcid.equals("psdump")) { // svcid: psdump
            invokeurl = serv.getCfgStringProperty("cfg.url.psdump");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_SUPPORT_JSON;
        } else if (svcid.equals("sysnotice")) { // svcid: sysnotice
            invokeurl = serv.getCfgStringProperty("cfg.url.sysnotice");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_SYSNOTICE_JSON;
        } else if (svcid.equals("j.vscript")) { // svcid: j.vscript
            // The three "j." names share the "cfg.url.mgmtvehicles" override and the
            // vehicle-management path.
            invokeurl = serv.getCfgStringProperty("cfg.url.mgmtvehicles");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_MGMTVEHICLES_JSON;
        } else if (svcid.equals("j.regvehicle")) { // svcid: j.regvehicle
            invokeurl = serv.getCfgStringProperty("cfg.url.mgmtvehicles");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_MGMTVEHICLES_JSON;
        } else if (svcid.equals("j.updatevehicle")) { // svcid: j.updatevehicle
            invokeurl = serv.getCfgStringProperty("cfg.url.mgmtvehicles");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_MGMTVEHICLES_JSON;
        } else if (svcid.equals("deltimeline_path")) { // svcid: deltimeline_path
            // "deltimeline_path", "qrtimeline" and "merge_path" share the "cfg.url.qrtl" override
            // and the main-record path.
            invokeurl = serv.getCfgStringProperty("cfg.url.qrtl");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_QR_TLEVENT_JSON;
        } else if (svcid.equals("qrtimeline")) { // svcid: qrtimeline
            invokeurl = serv.getCfgStringProperty("cfg.url.qrtl");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_QR_TLEVENT_JSON;
        } else if (svcid.equals("merge_path")) { // svcid: merge_path
            invokeurl = serv.getCfgStringProperty("cfg.url.qrtl");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_QR_TLEVENT_JSON;
        } else if (svcid.equals("obdcodes")) { // svcid: obdcodes
            invokeurl = serv.getCfgStringProperty("cfg.url.obdcodes");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                        + CZWebMethodLib.URL_QR_OBDCODES_JSON;
        } else if (svcid.equals("qrdtc")) {
            // svcid: qrdtc
            invokeurl = serv.getCfgStringProperty("cfg.url.dtc");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr") + CZWebMethodLib.URL_QR_DTC_JSON;
        } else if (svcid.equals("postdtc")) { // svcid: postdtc
            // "qrdtc" and "postdtc" read the same "cfg.url.dtc" key and the same fallback path.
            invokeurl = serv.getCfgStringProperty("cfg.url.dtc");
            if (invokeurl == null)
                invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr") + CZWebMethodLib.URL_QR_DTC_JSON;
        } else {
            // Any name not in the chain has no override key and always resolves to query_addr plus
            // URL_ETC.
            invokeurl = "https://" + serv.getCfgStringProperty("cfg.query_addr")
                    + CZWebMethodLib.URL_ETC;
        }

        return invokeurl;
    }

    /**
     * Several path constants hold the same text: every URL_VITEM* value is one path,
     * URL_MGMTVEHICLES_JSON equals URL_MGRVEHICLE, URL_QR_TLEVENT_JSON equals
     * URL_QR_MAINRECORD_JSON, and URL_OILPRICE equals URL_QUERYPRICE, so changing one does not
     * change the others.
     */
    public static final String URL_MGMTVEHICLES_JSON = "/v1/mgrvehicle.json.jsp";
    public static final String URL_LOGINQUERY_JSON = "/v1/login.json.jsp";
    public static final String URL_BOARDQUERY_JSON = "/v1/board.json.jsp";
    public static final String URL_MAINQUERY_JSON = "/v1/main.json.jsp";
    public static final String URL_VITEMQUERY_JSON = "/v1/mgrvitem.json.jsp";
    public static final String URL_VITEMLIST_JSON = "/v1/mgrvitem.json.jsp";
    public static final String URL_VITEMDEL_JSON = "/v1/mgrvitem.json.jsp";
    public static final String URL_VITEMRELEAE_JSON = "/v1/mgrvitem.json.jsp";
    public static final String URL_VITEMREG_JSON = "/v1/mgrvitem.json.jsp";
    public static final String URL_VITEMUPDATE_JSON = "/v1/mgrvitem.json.jsp";
    public static final String URL_QRSTS_JSON = "/v1/qrsts.json.jsp";
    public static final String URL_QR_DTC_JSON = "/v1/qrdtc.json.jsp";
    public static final String URL_QR_TLEVENT_JSON = "/v1/qr_mainrecord.json.jsp";
    public static final String URL_NOTIFY_EVENTJSON = "/v1/pevt.json.jsp";

    public static final String URL_QR_MAINRECORD_JSON = "/v1/qr_mainrecord.json.jsp";
    public static final String URL_QR_OBDCODES_JSON = "/v1/troublecodes.json.jsp";

    public static final String URL_ACCNTQUERY_JSON = "/v1/mgraccnt.json.jsp";
    public static final String URL_RULESQUERY_JSON = "/v1/rules.json.jsp";
    public static final String URL_SUPPORT_JSON = "/v1/support.json.jsp";
    public static final String URL_SYSNOTICE_JSON = "/v1/sysnotice.json.jsp";

    public static final String URL_MGRAUTH = "/v1/psmgrauth.json.jsp";
    public static final String URL_MGRVEHICLE = "/v1/mgrvehicle.json.jsp";
    public static final String URL_ETC = "/v1/qrEtc.jsp";
    public static final String URL_MFCODELIST = "/v1/code/vehicle_mf.jsp";
    public static final String URL_MDCODELIST = "/v1/code/vehicle_model.jsp";
    public static final String URL_MFYEARLIST = "/v1/code/vehicle_mfyear.jsp";
    public static final String URL_CLASSLIST = "/v1/code/vehicle_class2.jsp";
    public static final String URL_FUELLIST = "/v1/code/vehicle_fuel.jsp";
    public static final String URL_OILPRICE = "/v1/qrPrice.jsp";
    public static final String URL_QUERYPRICE = "/v1/qrPrice.jsp";
    public static final String URL_QUERYUSER = "/v1/qruser.json.jsp";
    public static final String URL_POST_DRVINFO = "/v1/psDrvInfo.jsp";

    public static final String URL_POST_TRIPHISTORY = "/v1/psts.jsp";                        // 트립정보를 업로드한다.
    public static final String URL_POST_TRIPHISTORY_JSON = "/v1/psts.json.jsp";                        // 트립정보를 업로드한다.
    public static final String URL_MGR_VITEM = "/v1/mgrVItem.jsp";
    public static final String URL_MGR_TRIPHISTORY =
            "/v1/mgrTripHistory.jsp";
    public static final String URL_QUERY_EVENT_RECORD = "/v1/qrEvent.jsp";
    public static final String URL_POST_DRIVINGDATA = "/v1/psdd.jsp";
    public static final String URL_POST_DRIVINGDATA_JSON = "/v1/psdd.json.jsp";    // JSON 데이터를 업로드 한다.
    public static final String URL_GENERAL_GEOCODE = "/v1/geocode.json.jsp";

    public static final String URL_QREXTRA_CFGDOWNLOAD = "/v1/qrprop.json.jsp";


    /**
     * Redirect handler used by the JSON retry loops; it keeps the service it was built with and
     * acts only for the "login" svcid.
     */
    private static class CZWebRedirectOccuredListener implements CZWebMethod.OnRedirectOccuredListener {
        private ICruzplusService _czService;

        public CZWebRedirectOccuredListener(ICruzplusService serv) {
            _czService = serv;
        }

        /**
         * For "login" it writes the new URL into "cfg.url.accessible" and then calls
         * requestService(10, null) on the service; for any other svcid it does nothing, so that
         * redirect is not persisted.
         */
        @Override
        public void onRedirectOccured(String svcid, String newurl) throws IOException {
            try {
                // Only the "login" service stores the new URL. The caller's retry loop calls the
                // new URL for every svcid.
                if (svcid.equals("login")) {
                    _czService.setCfgStringProperty("cfg.url.accessible", newurl);
                    _czService.requestService(10, null);
                }
            } catch (RemoteException e) {
                // A RemoteException from either service call is turned into an IOException, which
                // the retry loops convert into InvokeFailException code 99 "web io error ".
                throw new IOException("\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd");
            }
        }
    }

    /**
     * Sends one JSON POST and returns the parsed reply only when its "rescode" is 0. The caller's
     * inputparam is changed in place: "ver" is added when missing, while "client", "lang", "cntry"
     * and "reqid" are overwritten on every call. A "redirect" key is checked before "rescode", so
     * a reply carrying both raises RedirectException. A null inputparam throws
     * NullPointerException inside the try and comes out as InvokeFailException 99 "running error".
     */
    @Deprecated
    public static JSONObject invokeJSONMethod(String murl, String method, JSONObject inputparam)
            throws CZWebMethod.InvokeFailException, RedirectException {
        JSONObject result = null;
        try {
            // An existing "ver" is kept, so a caller can send its own version; the default is
            // added only when the key is absent.
            if (!inputparam.has("ver")) // 버전 정보가 없으면 붙인다.
                inputparam.put("ver", "JN1.0");
            // Built from the static client fields; for example model "M", sdk 28, code 5 and name
            // "1.2" give "[M] [28] [5 1.2]". Before setClientVersion runs, the defaults give "[]
            // [0] [0 (unknown)]".
            inputparam.put("client",
                    String.format("[%s] [%d] [%d %s]", _modelName, _sdkversioncode, _clientVersionCode, _clientVersionName));
            // response 를 받기 위해 언어코드를 전달한다.
            Locale cur = Locale.getDefault();
            inputparam.put("lang", cur.getLanguage());
            inputparam.put("cntry", cur.getCountry());
            inputparam.put("reqid", method);

            // The body sent is the JSON text of inputparam after the fields above are added; the
            // reply string must itself be a JSON object, or the next line throws JSONException.
            String serverres = HttpUtils.requestSimpleHttpPost(murl, inputparam.toString());

            result = new JSONObject(serverres);

            // 예상 결과 코드를 얻어낸다. redirect, rescode
            if (result.has("redirect")) {
                // getString is used here, so a non-string "redirect" value would raise
                // JSONException and come out as code 99 instead of a redirect.
                String nurl = result.getString("redirect");
                throw new RedirectException(nurl);
            }

            // A missing "rescode" is given 99, so it is handled like a failure.
            int rescode;
            String rstip = "";
            if (result.has("rescode"))
                rescode = result.getInt("rescode");
            else
                rescode = 99;

            // The check is on the value 99, not on whether the key was missing, so a reply that
            // sends rescode 99 explicitly also gets "bad format,no rescode" and its "resdesc" is
            // not read.
            if (rescode == 99)            // 부적절한 JSON 포멧일 경우.
                rstip = "bad format,no rescode";
            else
            {
            	if (result.has("resdesc"))
                	rstip = result.getString("resdesc");
            }

            // Any code other than 0 is thrown with its description, which is an empty string when
            // "resdesc" is absent; for example rescode 3 with no "resdesc" gives
            // InvokeFailException(3, "").
            if (rescode != 0) {
                throw new CZWebMethod.InvokeFailException(rescode, rstip);
            }
        } catch (CZWebMethod.InvokeFailException e) {
            // The two exceptions this method raises on purpose are rethrown unchanged so that the
            // general handlers below do not rewrap them.
            throw e;
        } catch (JSONException e) {
            e.printStackTrace();
            // JSONException covers both an unparsable reply and a failed put, and either one
            // becomes code 99 with the parser's message.
            throw new CZWebMethod.InvokeFailException(99, e.getMessage(), e);
        } catch (RedirectException e) {
            throw e;
        } catch (Throwable e) {
            // Every other failure becomes code 99, with "webio error " for IOException from the
            // HTTP call and "running error" for anything else, such as a null argument.
            e.printStackTrace();
            if (e instanceof IOException)
                throw new CZWebMethod.InvokeFailException(99, "webio error ", e);
            else
                throw new CZWebMethod.InvokeFailException(99, "running error", e);
        }

        return result;
    }

    /**
     * Resolves the URL for svcid and calls the URL-based overload with svcid as the "reqid". The
     * loop allows three attempts: a redirect on the first or second attempt updates invokeurl and
     * tries again, and a redirect on the third becomes InvokeFailException 99 "redirect error".
     * Any other InvokeFailException passes straight out on the first failure without a retry. The
     * same inputparam object is sent again on each retry.
     */
    @Deprecated
    public static JSONObject invokeJSONMethod(ICruzplusService serv, String svcid, JSONObject inputparam)
            throws CZWebMethod.InvokeFailException {
        JSONObject result = null;
        String invokeurl = null;
        try {
            invokeurl = getInvokeURL(serv, svcid);

            // 주의, 이 메서드 안에서 invoke 를 몇번 재 시도해야 하는지 결정한다.
            // 최대 3번
            for (int i = 0; i < 3; i++)
                try {
                    // A successful call returns from inside the loop, so the loop only repeats
                    // after a caught redirect.
                    return invokeJSONMethod(invokeurl, svcid, inputparam);
                } catch (RedirectException e) {
                    // A new listener is built for each redirect; it keeps no state beyond the
                    // service reference.
                    CZWebMethodLib.CZWebRedirectOccuredListener redirectListener = new CZWebMethodLib.CZWebRedirectOccuredListener(serv);
                    try {
                        redirectListener.onRedirectOccured(svcid, e.getDirectNewURL());
                    } catch (IOException e1) {
                        throw new CZWebMethod.InvokeFailException(99, "web io error ", e);
                    }
                    // The retry uses the new URL for every svcid, not only "login"; for other
                    // services the change lasts only for this call.
                    invokeurl = e.getDirectNewURL();
                    if (i == 2)
                        throw new CZWebMethod.InvokeFailException(99, "redirect error", e);
                }

        } catch (RemoteException e) {
            // Only getInvokeURL can raise RemoteException here, because the listener turns its own
            // RemoteException into IOException.
            throw new CZWebMethod.InvokeFailException(99, "Service Error,plz reboot device");
        }
        return result;
    }

    /**
     * Works like the svcid overload, except the "reqid" sent is method while the URL lookup and
     * the redirect listener both use svcid. For example svcid "qrth" with method "qrigth" posts to
     * the "qrth" URL with reqid "qrigth".
     */
    @Deprecated
    public static JSONObject invokeJSONDoubleMethod(ICruzplusService serv, String svcid, String method,
                                                    JSONObject inputparam) throws CZWebMethod.InvokeFailException {
        JSONObject result = null;
        String invokeurl = null;
        try {
            invokeurl = getInvokeURL(serv, svcid);

            // 주의, 이 메서드 안에서 invoke 를 몇번 재 시도해야 하는지 결정한다.
            // 최대 3번
            for (int i = 0; i < 3; i++)
                try {
                    return invokeJSONMethod(invokeurl, method, inputparam);
                } catch (RedirectException e) {
                    CZWebMethodLib.CZWebRedirectOccuredListener redirectListener = new CZWebMethodLib.CZWebRedirectOccuredListener(serv);
                    try {
                        // The listener receives svcid, so "cfg.url.accessible" is updated only
                        // when svcid is "login", whatever method is.
                        redirectListener.onRedirectOccured(svcid, e.getDirectNewURL());
                    } catch (IOException e1) {
                        throw new CZWebMethod.InvokeFailException(99, "web io error ", e);
                    }
                    invokeurl = e.getDirectNewURL();
                    if (i == 2)
                        throw new CZWebMethod.InvokeFailException(99, "redirect error", e);
                }

        } catch (RemoteException e) {
            throw new CZWebMethod.InvokeFailException(99, "Service Error,plz reboot device");
        }
        return result;
    }

    /**
     * Returns defval when the key is missing or when getInt throws because the value cannot be
     * read as an int; the JSONException is swallowed.
     */
    private static int getPropertyIntValue(JSONObject obj, String key, int defval) {
        int res = defval;
        try {
            if (obj.has(key)) res = obj.getInt(key);
        } catch (JSONException e) {
        }
        return res;
    }

    /**
     * Returns defval when the key is missing or when getString throws; a present key is read with
     * getString.
     */
    private static String getPropertyStringValue(JSONObject obj, String key, String defval) {
        String res = defval;
        try {
            if (obj.has(key)) res = obj.getString(key);
        } catch (JSONException e) {
        }
        return res;
    }

    /**
     * Puts the value and swallows any JSONException, leaving the object without that key when the
     * put fails.
     */
    private static void setStringProperty(JSONObject obj, String key, String value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
        }
    }

    private static void setLongProperty(JSONObject obj, String key, long value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
        }
    }

    private static void setIntProperty(JSONObject obj, String key, int value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Same logic as the JSON listener above, but it implements CZWebMethod0's listener type and is
     * attached to the invoker in invokeListMethod instead of being called from a retry loop.
     */
    private static class CZWebRedirectOccuredListener0 implements CZWebMethod0.OnRedirectOccuredListener {
        private ICruzplusService _czService;

        public CZWebRedirectOccuredListener0(ICruzplusService serv) {
            _czService = serv;
        }

        @Override
        public void onRedirectOccured(String svcid, String newurl) throws IOException {
            try {
                if (svcid.equals("login")) {
                    _czService.setCfgStringProperty("cfg.url.accessible", newurl);
                    _czService.requestService(10, null);
                }
            } catch (RemoteException e) {
                throw new IOException("Service Error");
            }
        }
    }

    /**
     * Runs one CZWebMethod0 request whose URL comes from getInvokeURL with method used as the
     * service id. It sends "usersession", "lang", "cntry" and then every key of inputparam, and it
     * attaches inputlines as text content. After invoke() it checks the "rescode" of the result
     * parameters, then parses each returned content line into a new PropSet appended to results.
     * Returns the number of lines added, and 0 when there are none. results is appended to, not
     * cleared, and a null results list fails as "ProcessingError".
     */
    @Deprecated
    public static int invokeListMethod(ICruzplusService service, String method,
                                       String userSessionID, PropSet inputparam, PropSet inputlines,
                                       ArrayList<PropSet> results) throws CZWebMethod.InvokeFailException {
        int resultindex = 0;
        CZWebMethod0 invoker = new CZWebMethod0();
        try {
            // The redirect listener is handed to the invoker, so any redirect handling happens
            // inside invoke() and this method itself has no retry loop.
            invoker.setMethodURL(CZWebMethodLib.getInvokeURL(service, method)).setRedirectEventListener(
                    new CZWebRedirectOccuredListener0(service)).setMethodID(method).putParam("usersession",
                    userSessionID);
            // response 를 받기위한 언어설정
            Locale cur = Locale.getDefault();
            invoker.putParam("lang", cur.getLanguage());
            invoker.putParam("cntry", cur.getCountry());

            // Keys are copied after "usersession", "lang" and "cntry", so an inputparam key with
            // one of those names is passed to putParam after the built-in value.
            if (inputparam != null) {
                Iterator<String> it = inputparam.keyIterator();
                while (it.hasNext()) {
                    String key = it.next();
                    invoker.putParam(key, inputparam.getProperty(key));
                }
            }
            // The whole inputlines set goes in as one content string via toString; a null
            // inputlines sends no content.
            if (inputlines != null)
                invoker.addContents(inputlines.toString());

            // 통신이 예외를 발생시킬 경우, 예외로 적용되어 메서드가 종료된다.
            // 응답이 정상코드가 아니면, 적절한 예외로 나오고 메서드 자동 종료,
            invoker.invoke();

            // 정상 응답인지를 검사한다.
            PropSet mainretprop = null;
            mainretprop = invoker.getResultParam();
            // 실패인 경우, 여기서 예외로 처리되어 종료.
            int rescode = mainretprop.getIntProperty("rescode");
            // A non-zero code is thrown with "resdesc", or with "rescode:N" when that is absent;
            // for example code 7 without "resdesc" gives InvokeFailException(7, "rescode:7").
            if (rescode != 0)
                throw new CZWebMethod.InvokeFailException(rescode, mainretprop.getProperty("resdesc", "rescode:" + rescode));
            else {
                // The header properties are cleared once the code is checked as 0; only the
                // content lines are returned to the caller.
                mainretprop.clear();
                mainretprop = null;
            }

            String[] reslines = invoker.getResultContents();
            // 컨텐츠가 없는 경우
            if (reslines == null || reslines.length == 0)
                return 0;
            // 파싱 결과 저장
            for (int loop = 0; loop < reslines.length; loop++) {
                // Each line gets its own PropSet, so three lines add three entries and the method
                // returns 3.
                PropSet aret = new PropSet();
                aret.loadPropSet(reslines[loop]);
                results.add(aret);
            }
            resultindex = reslines.length;
        } catch (RemoteException e) {
            // RemoteException comes from getInvokeURL and is reported as code 99 with the
            // exception text.
            throw new CZWebMethod.InvokeFailException(99, "Service Error. " + e.toString());
        } catch (CZWebMethod.InvokeFailException e) {
            throw e;
        } catch (Throwable e) {
            // IOException from the exchange becomes "CommError:-" plus its message, and other
            // failures become "ProcessingError:"; InvokeFailException is rethrown above without
            // change.
            if (e instanceof IOException)
                throw new CZWebMethod.InvokeFailException(99, "CommError:-" + e.getMessage(), e);
            else
                throw new CZWebMethod.InvokeFailException(99, "ProcessingError:" + e.getMessage(), e);
        } finally {
            // recyle runs on every exit, including the early return of 0 and every thrown
            // exception.
            invoker.recyle();
        }
        return resultindex;
    }

    /**
     * Same flow as the service-based overload, but the caller supplies the URL directly. No
     * redirect listener is set and no ICruzplusService is involved, so there is no RemoteException
     * case.
     */
    @Deprecated
    public static int invokeListMethod(String invokeurl, String method, String userSessionID,
                                       PropSet inputparam, PropSet inputlines, ArrayList<PropSet> results)
            throws CZWebMethod.InvokeFailException {
        int resultindex = 0;
        CZWebMethod0 invoker = new CZWebMethod0();
        try {
            // method is used only as the method ID here; it takes no part in choosing the URL.
            invoker.setMethodURL(invokeurl).setMethodID(method).putParam("usersession",
                    userSessionID);
            // response 를 받기위한 언어설정
            Locale cur = Locale.getDefault();
            invoker.putParam("lang", cur.getLanguage());
            invoker.putParam("cntry", cur.getCountry());

            if (inputparam != null) {
                Iterator<String> it = inputparam.keyIterator();
                while (it.hasNext()) {
                    String key = it.next();
                    invoker.putParam(key, inputparam.getProperty(key));
                }
            }
            if (inputlines != null)
                invoker.addContents(inputlines.toString());

            // 통신이 예외를 발생시킬 경우, 예외로 적용되어 메서드가 종료된다.
            // 응답이 정상코드가 아니면, 적절한 예외로 나오고 메서드 자동 종료,
            invoker.invoke();

            // 정상 응답인지를 검사한다.
            PropSet mainretprop = null;
            mainretprop = invoker.getResultParam();
            // 실패인 경우, 여기서 예외로 처리되어 종료.
            int rescode = mainretprop.getIntProperty("rescode");
            // Same rescode rule as the other overload: 0 passes, and any other value is thrown
            // with "resdesc" or "rescode:N".
            if (rescode != 0)
                throw new CZWebMethod.InvokeFailException(rescode, mainretprop.getProperty("resdesc", "rescode:" + rescode));
            else {
                mainretprop.clear();
                mainretprop = null;
            }

            String[] reslines = invoker.getResultContents();
            // 컨텐츠가 없는 경우
            if (reslines == null || reslines.length == 0)
                return 0;
            // 파싱 결과 저장
            for (int loop = 0; loop < reslines.length; loop++) {
                PropSet aret = new PropSet();
                aret.loadPropSet(reslines[loop]);
                results.add(aret);
            }
            // The count equals the number of lines parsed in this call, not the final size of
            // results when the caller passes a list that already has entries.
            resultindex = reslines.length;
        } catch (CZWebMethod.InvokeFailException e) {
            throw e;
        } catch (Throwable e) {
            // The IOException prefix here is "ComError:-", which differs from the "CommError:-"
            // prefix of the service-based overload.
            if (e instanceof IOException)
                throw new CZWebMethod.InvokeFailException(99, "ComError:-" + e.getMessage(), e);
            else
                throw new CZWebMethod.InvokeFailException(99, "ProcessingError:" + e.getMessage(), e);
        } finally {
            // As above, the invoker is recycled on every path out of the method.
            invoker.recyle();
        }
        return resultindex;
    }

    /**
     * Shared static client identity read by every invokeJSONMethod call to build the "client"
     * field; it is public and mutable, and its defaults stay in place until setClientVersion runs.
     */
    public static String _clientVersionName = "(unknown)";
    public static int _clientVersionCode = 0;
    public static String _modelName = "";
    public static int _sdkversioncode;

    /**
     * Stores the four values for all later JSON requests. The parameter order is model, SDK level,
     * version code, version name, while the "client" string prints model, SDK, code, name in that
     * same order.
     */
    @Deprecated
    public static void setClientVersion(String modelname, int sdkver, int codever, String name) {
        _modelName = modelname;
        _clientVersionName = name;
        _clientVersionCode = codever;
        _sdkversioncode = sdkver;
    }
}
