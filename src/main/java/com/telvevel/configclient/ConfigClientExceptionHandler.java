/*
 * Sorts an HTTP error from a watch request: true lets the client keep polling and false makes it
 * stop. 404 and 500 also clear its cache and report an empty map.
 */
package com.telvevel.configclient;

import java.util.HashMap;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;

public class ConfigClientExceptionHandler {
    public static boolean handleHttpResponseException(ConsulConfigClient cl, HttpResponseException ex) {
        boolean result = false;

        switch(ex.getStatusCode()) {
            case 404:
            case 500:
                ConfigResponseCallback cb = cl.getCallback();
                // An empty array drops every cached key, so any pairs that come back later count
                // as changed.
                cl.updateLocalCache(new JSONArray());
                cb.onUpdate(new HashMap<String, String>());
                result = true;
                break;
            case 502:
            case 503:
            case 504:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }
}
