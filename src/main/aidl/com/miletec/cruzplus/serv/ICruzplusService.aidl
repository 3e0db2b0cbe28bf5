package com.miletec.cruzplus.serv;

import com.miletec.cruzplus.serv.ICruzplusServiceCallback;

interface ICruzplusService {
    void registerCallback(ICruzplusServiceCallback cb);
    void unregisterCallback(ICruzplusServiceCallback cb);
    void requestService(int reqType, String info);
    String getSyncedServerProperty(String spropDomain, String pname);
    String getSyncedServerStringProperty(String spropDomain, String pname);
    void setSyncedServerProperties(String spropDomain, String serverSpecJSONData);
    void updateSyncedServerProperties(String spropDomain, String specJSONData);
    String getLastReceivedVehicleSyncData();
    String getLastReceivedVehicleFullQuerySyncData();
    void commitAll();
    String getCfgStringProperty(String pname);
    String[] getCfgPropertyKeys();
    String[] getSyncedServerPropertyKeys(String prodomain);
    String getVehicleProperty(String propDomain, String pname);
    String[] getVehiclePropertyKeys(String prodomain);
    String sendVCommMsgs(String msg);
    void sendCOMMmsgs(String arrOFmsg);
    int getCfgIntProperty(String cfgpname);
    void setCfgStringProperty(String cfgpname, String cfgpVal);
    void setCfgIntProperty(String cfgpname, int cfgpVal);
    String[] getStaPropertyKeys();
    int getStaIntProperty(String pname);
    long getStaLongProperty(String pname);
    String getStaStringProperty(String pname);
    void setStaStringProperty(String pname, String pval);
    void setStaIntProperty(String pname, int pval);
    void setStaLongProperty(String pname, long pval);
    void syncVehicleProfile();
    boolean vehicleConnected();
    String JSONFunRequest(int funcode, int inarg, int outarg, String arg, in String[] marg);
}
