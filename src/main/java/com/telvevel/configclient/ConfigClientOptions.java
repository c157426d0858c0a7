/*
 * Holds the settings a ConsulConfigClient reads on every poll: address, key, callback, recurse
 * flag, wait and interval times, API version and the service path segment. The two time setters
 * reject negative values; every other setter stores whatever it is given, including null.
 */
package com.telvevel.configclient;

public class ConfigClientOptions {
    private String url = "";
    private String key = "";

    private ConfigResponseCallback callback;
    private boolean recurse = false;
    /**
     * Sent as the wait query parameter with an 's' suffix, so the default 30 becomes wait=30s.
     */
    private int wait = 30;

    private String timeErrMsg = "Value can not less than 0";
    /**
     * Seconds the polling thread sleeps after each request; the client multiplies it by 1000, so
     * the default 300 means a 300000 ms pause.
     */
    private int interval = 300;
    private String apiVersion = "v1";
    private String service = "kv";
    private boolean start = false;

    public ConfigClientOptions() {

    }

    public void setUrl(String url) { this.url = url; }
    public String getUrl() { return this.url; }

    public void setKey(String k) { this.key = k; }
    public String getKey() { return this.key; }

    public void SetCallback(ConfigResponseCallback cb) { this.callback = cb; }
    public ConfigResponseCallback getCallback() { return this.callback; }

    public void setRecurse(boolean r) { this.recurse = r; }
    public boolean getRecurse() { return this.recurse; }

    public void setWait(int w) throws IllegalArgumentException {
        // Zero passes; a negative value throws and leaves the old value in place.
        if(w < 0) {
            throw new IllegalArgumentException(this.timeErrMsg);
        }
        this.wait = w;
    }
    public int getWait() { return  this.wait; }

    public void setInterval(int i) throws IllegalArgumentException {
        if(i < 0) {
            throw new IllegalArgumentException(this.timeErrMsg);
        }
        this.interval = i;
    }
    public int getInterval() { return this.interval; }

    public void setAPIVersion(String v) {
        this.apiVersion = v;
    }
    public String getAPIVersion() { return this.apiVersion; }

    public void setService(String s) { this.service = s; }
    public String getService() { return this.service; }

    public void setStart(boolean s) { this.start = s; }
    public boolean getStart() { return this.start; }
}
