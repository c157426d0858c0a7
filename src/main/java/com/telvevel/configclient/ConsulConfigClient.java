/*
 * Polls a key/value HTTP endpoint on its own thread, mirrors the returned pairs in allCache and
 * passes that map to the callback whenever a poll changes it. Each pass builds a URI from the
 * options and index, then fetches and parses a JSON array. It merges the array through
 * updateLocalCache and then sleeps for the interval. HTTP error statuses go to
 * ConfigClientExceptionHandler, which decides whether the loop goes on.
 */
package com.telvevel.configclient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConsulConfigClient extends Thread {
    protected ConfigClientOptions options;
    /**
     * Highest ModifyIndex seen so far, sent as the index query parameter; it starts at 0 and only
     * rises.
     */
    protected int index = 0;
    /**
     * Current key to value view; this same map, not a copy, is handed to the callback.
     */
    protected Map<String, String> allCache = new HashMap<String, String>();

    /**
     * Writes the callback, url and key into the given options object, so that object is changed
     * for anyone else holding it too.
     */
    public ConsulConfigClient(String url, String key, ConfigResponseCallback cb, ConfigClientOptions options) {
        this.options = options;
        this.options.SetCallback(cb);
        this.options.setUrl(url);
        this.options.setKey(key);

    }

    public String getUrl() { return this.options.getUrl(); }
    public String getKey() { return this.options.getKey(); }
    public ConfigResponseCallback getCallback() { return this.options.getCallback(); }
    public boolean getRecurse() { return this.options.getRecurse(); }
    public int getWait() { return this.options.getWait(); }
    public int getInterval() { return this.options.getInterval(); }
    public String getService() { return this.options.getService(); }
    public boolean getStart() { return this.options.getStart(); }

    public int getIndex() { return this.index; }

    @Override
    public void run() {
        while( !Thread.interrupted() ) {
            try {
                URI uri = this.prepareURI();
                Response response = Request
                        .Get(uri.toString())
                        .execute();
                String respString = response.returnContent().asString();
                JSONArray jsonObjs = new JSONArray(respString);
                boolean updated = updateLocalCache(jsonObjs);

                if(updated) {
                    ConfigResponseCallback cb = this.options.getCallback();
                    cb.onUpdate(allCache);
                }
            } catch (URISyntaxException ex) {
                printMessageAndLeave(ex);
            }catch (HttpResponseException ex) {
                boolean handle = ConfigClientExceptionHandler.handleHttpResponseException(this, ex);
                if(!handle) {
                    printMessageAndLeave(ex);
                }
            } catch (ClientProtocolException ex) {
                printMessageAndLeave(ex);
            }catch(IOException ex) {
                ex.printStackTrace();
                String msg = String.format("try reconnnect after interval: %ds", this.options.getInterval());
                System.out.println(msg);
            } finally {
                try {
                    // Runs after every attempt, success or failure, so even a failed request waits
                    // a full interval before the retry.
                    Thread.sleep(this.options.getInterval() * 1000);
                } catch (InterruptedException ex) {
                    // A throwing sleep clears the interrupt flag, so it is set again for the loop
                    // test to see; after printMessageAndLeave the set flag makes the sleep throw
                    // at once, ending the loop.
                    interrupt();
                }
            }
        }
    }

    protected URI prepareURI() throws URISyntaxException{
        String fullUrl = String.format(
                "%s/%s/%s/%s",
                this.options.getUrl(),
                this.options.getAPIVersion(),
                this.options.getService(),
                this.options.getKey()
        );
        URIBuilder builder = new URIBuilder()
                .setScheme("http")
                .setHost(fullUrl)
                .setParameter("index", Integer.toString(this.index))
                .setParameter("wait", String.format("%ds",this.options.getWait()));
        if(this.options.getRecurse()) {
            builder = builder.setParameter("recurse", Boolean.toString(this.options.getRecurse()));
        }
        return builder.build();
    }

    /**
     * Returns true when any value was added or changed or any cached key was missing from the
     * response; an empty array therefore clears the whole cache.
     */
    protected boolean updateLocalCache(JSONArray jsonObjs) {
        Map<String, String> updatedCache = new HashMap<String, String>();
        Set<String> receivedKeys = new HashSet<String>();
        boolean updated = false;

        for(int i = 0; i < jsonObjs.length(); i++ ) {
            JSONObject kvObj = jsonObjs.getJSONObject(i);
            receivedKeys.add(kvObj.getString("Key"));
            // Null values are skipped before the index step, so they never move index.
            if(kvObj.isNull("Value")) {
                continue;
            }
            String key = kvObj.getString("Key");
            String value = kvObj.getString("Value");
            if(!this.allCache.containsKey(key) ||
                    !this.allCache.get(key).equals(value)) {
                this.allCache.put(key, value);
                updatedCache.put(key, value);

                updated = true;
            }
            // For entries with ModifyIndex 123326 and 123336, index ends at 123336 whether or not
            // their values changed.
            int modifyIndex = kvObj.getInt("ModifyIndex");
            if(modifyIndex > this.index) {
                this.index = modifyIndex;
            }
        }
        // keys that the server no longer sends were deleted there
        if(this.allCache.keySet().retainAll(receivedKeys)) {
            // retainAll on the key set view removes those entries from allCache itself and returns
            // true only when something was removed.
            updated = true;
        }

        return updated;
    }

    protected void printMessageAndLeave(Exception ex) {
        ex.printStackTrace();
        interrupt();
    }
}
