/*
 * Holds one HTTP request as plain values: row id, URL, body, timestamp and the method as an int
 * code. DatabaseHandler encrypts the URL and body when it stores one and builds these objects
 * again when it reads rows back.
 */
package com.caldefen.android.internal.vguard.cache;

public class HttpRequest {

    /**
     * Enum for HTTP method.
     */
    public enum HttpMethod {
        /**
         * getIndex returns the constant's position, so DELETE is 0, GET 1, POST 2 and PUT 3;
         * reordering the constants changes these codes.
         */
        DELETE, GET, POST, PUT;

        public int getIndex() {
            return ordinal();
        }
    }

    int mId;
    String mUrl;
    String mBody;
    long mTimestamp;
    int mHttpMethod;

    public HttpRequest() {
    }

    public HttpRequest(int id, String url, String body, long timestamp, int method) {
        this.mId = id;
        this.mUrl = url;
        this.mBody = body;
        this.mTimestamp = timestamp;
        this.mHttpMethod = method;
    }

    /**
     * Leaves the id at 0 until setId is called.
     */
    public HttpRequest(String url, String body, long timestamp, int method) {
        this.mUrl = url;
        this.mBody = body;
        this.mTimestamp = timestamp;
        this.mHttpMethod = method;
    }

    /**
     * Leaves the id and timestamp at 0 until their setters are called.
     */
    public HttpRequest(String url,String body, int method) {
        this.mUrl = url;
        this.mBody = body;
        this.mHttpMethod = method;
    }

    public int getId() {
        return this.mId;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public String getBody() {
        return this.mBody;
    }

    public long getTimestamp() { return this.mTimestamp; }

    public int getHttpMethod() { return this.mHttpMethod; }

    public void setId(int id) { this.mId = id; }

    public void setUrl(String url) { this.mUrl = url; }

    public void setBody(String body) { this.mBody = body; }

    public void setTimestamp(long timestamp) { this.mTimestamp = timestamp; }

    public void setHttpMethod(int httpMethod) { this.mHttpMethod = httpMethod; }
}
