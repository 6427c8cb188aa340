/*
 * Wraps org.json types for threat reporting: a ThreatReport is a JSONObject that can only be made
 * by parsing a JSON string. The list overload turns detected threats into a JSONArray holding one
 * small object per threat, keyed by threatTypeId, info and name. The string constants name the
 * keys callers use for the surrounding report fields.
 */
package com.caldefen.android.internal.vguard.models;

import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThreatReport extends JSONObject {
	
	public static final String ACTIVATION_ID = "activationId";
    public static final String DEVICE_TIMESTAMP = "deviceTimestamp";
    public static final String FIRST_LAUNCH = "firstLaunch";
    public static final String THREATS = "threats";
    public static final String ACTIVATIONANDTHREATS = "activationandthreats";
	
	public static final String THREAT_TYPE_ID = "threatTypeId";
	public static final String INFO = "info";
	public static final String NAME = "name";
	public static final String THREAT = "threat";
	
	private ThreatReport() {
		super();
	}

	private ThreatReport(String json) throws JSONException {
		super(json);
	}
	
	/**
	 * Creates {@link ThreatReport} from a JSON string
	 * @param json JSON string
	 * @return {@link ThreatReport}
	 * @throws JSONException
	 */
	public static ThreatReport createThreatReport(String json) throws JSONException {
		// Parsing happens in the JSONObject constructor, so malformed text throws JSONException
		// here and no partial report is returned.
		return new ThreatReport(json);
	}
	
	/**
	 * Creates {@link JSONArray} of {@link BasicThreatInfo}s
	 * @param detectedThreats {@link List} of { {@link BasicThreatInfo}}
	 * @return {@link JSONArray} of {@link BasicThreatInfo}s
	 * @throws JSONException
	 */
	public static JSONArray createThreatReport(List<BasicThreatInfo> detectedThreats) throws JSONException {
		// Although it shares the factory name, this overload returns a plain JSONArray, not a
		// ThreatReport; an empty list gives an empty array.
		return detectedThreatsToJSONArray(detectedThreats);
	}
	
	/**
	 * Converts {@link List} of { {@link BasicThreatInfo}} to {@link JSONArray}
	 * @param detectedThreats
	 * @return {@link JSONArray}
	 * @throws JSONException
	 */
	private static JSONArray detectedThreatsToJSONArray(List<BasicThreatInfo> detectedThreats) throws JSONException {
		JSONArray returnValue = new JSONArray();
		// Elements keep the list's order; a null list fails here with a NullPointerException from
		// the enhanced for loop.
		for (BasicThreatInfo basicThreatInfo : detectedThreats) {
			JSONObject object = new JSONObject();
			object.put(THREAT_TYPE_ID, basicThreatInfo.getThreatClass());
			object.put(INFO, basicThreatInfo.getThreatInfo());
 			object.put(NAME, basicThreatInfo.getThreatName());
			returnValue.put(object);
		}
		return returnValue;
	}
}
