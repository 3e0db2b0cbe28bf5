/*
 * Declares the callbacks an implementing app provides. They cover a named function request that
 * returns a JSON result, and notifications for power-saving changes, device link and sync events,
 * vehicle lock, door and driving events, and an upload commit.
 */
package com.miletec.carcloud.serv;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CarCloudServiceBackendAppInterface {

    JSONObject onRequestBackendAppFun(String funname, int funtype, String uuid, JSONObject data);

    void onTestSpeaking();

    void onGlobalPowerStateChanged(boolean savemode);

    void onDeviceEvent_Synced(JSONArray deviceSpecPropArray_or_null);

    void onVehicleEvent_Driving(JSONObject driving);

    void onVehicleEvent_ResumeDriving(JSONObject vstatus);

    void onVehicleEvent_Lock();

    void onVehicleEvent_Unlock();

    void onVehicleEvent_DoorOpen();

    void onVehicleEvent_DoorClose();

    void onVehicleEvent_DrivingStart(JSONObject vstatus);

    void onVehicleEvent_DrivingStop(JSONObject vstatus);

    void uploadCommit();

    void onDeviceEvent_Linked(String category, int deviceIdx);

    void onDeviceEvent_Unlinked();
}
