package com.miletec.cruzplus.serv;

import com.miletec.cruzplus.serv.ICZSupportCallback;

interface ICZSupportService {
    void registerCallback(ICZSupportCallback cb);
    void unregisterCallback(ICZSupportCallback cb);
    void writeLog(int nLogType, String sz);
}
