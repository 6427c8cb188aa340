/*
 * Parses a JSON text holding "whitelist" and "blacklist" arrays into two string lists kept
 * alongside the parsed object. create is the normal entry point: it parses, copies each array
 * element's string form into a new ArrayList, and stores both lists. The public no-arg constructor
 * leaves both lists null until the setters are called.
 */
package com.caldefen.android.internal.vguard.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerExceptionList extends JSONObject {
    private List<String> whitelist;
    private List<String> blacklist;

    public CustomerExceptionList() {
        super();
    }

    private CustomerExceptionList(String jsonObject) throws JSONException {
        super(jsonObject);
    }

    /**
     * Both keys are required: getJSONArray throws JSONException when either is missing or is not
     * an array, and an empty array gives an empty list.
     */
    public static CustomerExceptionList create(String jsonObject) throws JSONException {
        CustomerExceptionList data = new CustomerExceptionList(jsonObject);
        JSONArray whitelistArray = data.getJSONArray("whitelist");
        JSONArray blacklistArray = data.getJSONArray("blacklist");

        List<String> whitelist = new ArrayList<>();
        List<String> blacklist = new ArrayList<>();

        int size = whitelistArray.length();
        for (int i = 0; i < size; i++) {
            // Non-string elements are kept through toString, so the number 5 becomes "5".
            whitelist.add(whitelistArray.get(i).toString());
        }

        size = blacklistArray.length();
        for (int i = 0; i < size; i++) {
            blacklist.add(blacklistArray.get(i).toString());
        }

        data.setWhitelist(whitelist);
        data.setBlacklist(blacklist);

        return data;
    }

    public List<String> getBlacklist() {
        return blacklist;
    }

    public List<String> getWhitelist() {
        return whitelist;
    }

    public void setBlacklist(List<String> blacklist) {
        this.blacklist = blacklist;
    }

    public void setWhitelist(List<String> whitelist) {
        this.whitelist = whitelist;
    }

    /**
     * Overriding toString means this object prints as a debug summary of the two lists, not as the
     * JSON text it was parsed from.
     */
    @Override
    public String toString() {
        return "CustomerExceptionList{" +
                "whitelist=" + whitelist +
                ", blacklist=" + blacklist +
                '}';
    }
}
