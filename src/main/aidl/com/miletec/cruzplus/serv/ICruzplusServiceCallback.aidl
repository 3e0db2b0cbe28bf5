package com.miletec.cruzplus.serv;

oneway interface ICruzplusServiceCallback {
    void messageCallback(int msgCode, String msg);
}
