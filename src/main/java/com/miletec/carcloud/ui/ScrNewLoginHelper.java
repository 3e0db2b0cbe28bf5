/*
 * Pins the remote service's posting address to one fixed host and port. When the stored posting
 * address differs, both the posting and query addresses are overwritten and the configuration
 * saved; otherwise nothing is written.
 */
package com.miletec.carcloud.ui;

import android.app.Activity;
import android.os.RemoteException;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.cruzplus.serv.ICruzplusService;

public class ScrNewLoginHelper {
    public static void reviseQueryAddr(Activity act, ICruzplusService iService) throws RemoteException,
            CarCloudAppSupporter.CZFunException {
        String postingReservedAddr = "api.fleet-portal.example:9443";

        // equals on a null value returns false, so an unset posting address also triggers the
        // rewrite.
        if (!postingReservedAddr.equals(iService
                .getCfgStringProperty("cfg.posting_addr"))) {
            iService.setCfgStringProperty("cfg.posting_addr", postingReservedAddr);
            iService.setCfgStringProperty("cfg.query_addr", postingReservedAddr);

            CarCloudAppSupporter.saveCfg(iService);
        }
    }

    public static class ErrorInvokeResponseException extends Exception {
        public ErrorInvokeResponseException(String msg, Throwable e) {
            super(msg, e);
        }
        public ErrorInvokeResponseException(String msg) {
            super(msg);
        }
    }
}
