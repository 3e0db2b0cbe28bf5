package com.miletec.cruzplus.serv;

oneway interface ICZSupportCallback {
    void messageCallback(int msgCode, String msg);
}
