package com.caldefen.android.secure.net;

import com.google.gson.u.c;

/**
 * Plain holder for the device description strings sent inside DeviceInfoRest. Nothing is filled in
 * automatically, and that includes device_id. Each value is null until its setter runs, and
 * setters accept any string or null.
 */
public class DeviceItem {

    @c("type")
    private String type;
    @c("device_id")
    private String deviceId;
    @c("os")
    private String os;
    @c("os_ver")
    private String osVer;
    @c("architecture")
    private String architecture;
    @c("model")
    private String model;
    @c("device_location")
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
