package com.telvevel.configclient;

import java.util.Map;

// Callback that receives the latest key/value pairs
public interface ConfigResponseCallback {
    /**
     * The map may be the client's live cache, which later polls change.
     */
    public void onUpdate(Map<String, String> kvs);
}
