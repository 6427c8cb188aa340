/*
 * A Gson-mapped record for one detected threat, with package, name, class, hash and info text,
 * plus flags for active and synchronised, a remark code and an index.
 */
package com.caldefen.android.internal.vguard.cache;

import com.google.gson.annotations.SerializedName;

/**
 * Each field reads from and writes to the JSON key named in its annotation, and public accessors
 * expose every field.
 */
public class ThreatInfo {
	
	
	/**
	 * Starts false, and only setSynchronised changes it.
	 */
	@SerializedName("synchronised")
	private boolean synchronised = false;
	
	/**
	 * Defaults to 1 rather than 0; the code gives no meaning for the values.
	 */
	@SerializedName("remark")
	private int remark = 1;
	
	/**
	 * Starts true for a new record until setActive(false) is called.
	 */
	@SerializedName("isActive")
	private boolean isActive = true;
	
	/**
	 * The text fields start as empty strings instead of null, so a record that was never set still
	 * has non-null text.
	 */
	@SerializedName("threatPackage")
	private String threatPackage = "";
	
	@SerializedName("threatInfo")
	private String threatInfo = "";
	
	@SerializedName("threatName")
	private String threatName = "";
	
	@SerializedName("threatClass")
	private String threatClass = "";
	
	@SerializedName("threatHash")
	private String threatHash = "";
	
	@SerializedName("index")
	private int index = 0;
	
	/**
	 * Gson can use this no-argument constructor, so JSON keys that are missing keep the defaults
	 * given above.
	 */
	public ThreatInfo() {
	}

	public int getIndex() {
		return index;
	}

	public int getRemark() {
		return remark;
	}

	public String getThreatClass() {
		return threatClass;
	}

	public String getThreatHash() {
		return threatHash;
	}

	public String getThreatInfo() {
		return threatInfo;
	}

	public String getThreatName() {
		return threatName;
	}

	public String getThreatPackage() {
		return threatPackage;
	}

	public boolean isActive() {
		return isActive;
	}

	public boolean isSynchronised() {
		return synchronised;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setRemark(int remark) {
		this.remark = remark;
	}

	public void setSynchronised(boolean synchronised) {
		this.synchronised = synchronised;
	}

	public void setThreatClass(String threatClass) {
		this.threatClass = threatClass;
	}

	public void setThreatHash(String threatHash) {
		this.threatHash = threatHash;
	}

	public void setThreatInfo(String threatInfo) {
		this.threatInfo = threatInfo;
	}

	public void setThreatName(String threatName) {
		this.threatName = threatName;
	}

	public void setThreatPackage(String threatPackage) {
		this.threatPackage = threatPackage;
	}

	
}
