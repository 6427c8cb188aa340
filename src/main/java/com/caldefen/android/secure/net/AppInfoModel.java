/*
 * Plain Gson data holder for a set of version strings plus the app's bundle id and signatory hash,
 * sent nested under the "app_info" key of AppInfoRest. Each field is written to and read from the
 * JSON key named in its @SerializedName annotation, so renaming a Java field leaves the wire
 * format alone but editing an annotation changes it. Every field starts as null and the setters
 * store values without checks. Gson leaves null fields out by default when serializing, so an
 * unset field produces no key at all.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

public class AppInfoModel {

    @SerializedName("ta_otp_ver")
    private String taOtpVer;
    @SerializedName("ta_pki_ver")
    private String taPkiVer;
    @SerializedName("vg_ver")
    private String vgVer;
    @SerializedName("vtap_ver")
    private String vtapVer;
    @SerializedName("app_bundle_id")
    private String appBundleId;
    /**
     * Held exactly as the setter received it; nothing here computes or checks the hash.
     */
    @SerializedName("app_signatory_hash")
    private String appSignatoryHash;
    @SerializedName("vos_processor_ver")
    private String vosProcessorVer;
    @SerializedName("vos_firmware_ver")
    private String vosFirmwareVer;

    public String getAppBundleId() {
        return appBundleId;
    }

    public String getAppSignatoryHash() {
        return appSignatoryHash;
    }

    public String getTaOtpVer() {
        return taOtpVer;
    }

    public String getTaPkiVer() {
        return taPkiVer;
    }

    public String getVgVer() {
        return vgVer;
    }

    public String getVosFirmwareVer() {
        return vosFirmwareVer;
    }

    public String getVosProcessorVer() {
        return vosProcessorVer;
    }

    public String getVtapVer() {
        return vtapVer;
    }

    public void setAppBundleId(String appBundleId) {
        this.appBundleId = appBundleId;
    }

    public void setAppSignatoryHash(String appSignatoryHash) {
        this.appSignatoryHash = appSignatoryHash;
    }

    public void setTaOtpVer(String taOtpVer) {
        this.taOtpVer = taOtpVer;
    }

    public void setTaPkiVer(String taPkiVer) {
        this.taPkiVer = taPkiVer;
    }

    public void setVgVer(String vgVer) {
        this.vgVer = vgVer;
    }

    public void setVosFirmwareVer(String vosFirmwareVer) {
        this.vosFirmwareVer = vosFirmwareVer;
    }

    public void setVosProcessorVer(String vosProcessorVer) {
        this.vosProcessorVer = vosProcessorVer;
    }

    public void setVtapVer(String vtapVer) {
        this.vtapVer = vtapVer;
    }

}
