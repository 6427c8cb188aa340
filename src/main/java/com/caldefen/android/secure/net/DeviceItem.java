/*
 * Gson data holder describing one device: its type, id, operating system and version,
 * architecture, model and location. Each value is stored as a string under the snake_case key
 * named in its annotation, and the object is nested inside DeviceInfoRest under "device_info".
 * Setters store values as given without checks, and unset fields stay null and are dropped from
 * Gson's default output. Nothing here fills a field automatically; callers populate each one
 * before serializing.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

public class DeviceItem {

    @SerializedName("type")
    private String type;
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("os")
    private String os;
    @SerializedName("os_ver")
    private String osVer;
    @SerializedName("architecture")
    private String architecture;
    @SerializedName("model")
    private String model;
    @SerializedName("device_location")
    private String deviceLocation;

    public String getArchitecture() {
        return architecture;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceLocation() {
        return deviceLocation;
    }

    public String getModel() {
        return model;
    }

    public String getOs() {
        return os;
    }

    public String getOsVer() {
        return osVer;
    }

    public String getType() {
        return type;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceLocation(String deviceLocation) {
        this.deviceLocation = deviceLocation;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public void setType(String type) {
        this.type = type;
    }

}
