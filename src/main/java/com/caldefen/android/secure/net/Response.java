/*
 * A mutable holder with public fields and no logic, where each header name maps to a list of its
 * values.
 */
package com.caldefen.android.secure.net;

import java.util.List;
import java.util.Map;

/**
 * An HTTP answer: its status code, body and headers.
 */
public class Response {
    public int responseCode;
    public byte[] response;
    public Map<String, List<String>> headers;
}
