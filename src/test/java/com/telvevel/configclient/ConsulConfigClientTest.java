package com.telvevel.configclient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsulConfigClientTest extends TestCase {

    private String targetUrl = "test_url";
    private String targetKey = "test_key";
    private ConfigResponseCallback targetCallback = new ConfigResponseCallback() {
        @Override
        public void onUpdate(Map<String, String> kvs) {

        }
    };

    public ConsulConfigClientTest(String testName) {
        super(testName);
    }

    public static Test suite() {
        return new TestSuite(ConsulConfigClientTest.class);
    }

    public void testGetUrl(){

        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setUrl(targetUrl);

        ConsulConfigClient consulConfigClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, configClientOptions);
        assertTrue(consulConfigClient.getUrl().equals(targetUrl));
    }

    public void testGetKey(){

        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setKey(targetKey);
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, configClientOptions
        );
        assertTrue(configClient.getKey().equals(targetKey));
    }

    public void testGetCallback() {
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setKey(targetKey);
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, configClientOptions
        );
        assertTrue(configClient.getCallback().equals(targetCallback));
    }

    public void testGetRecurse(){
        boolean targetRecurse = true;
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setRecurse(targetRecurse);
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, configClientOptions
        );
        assertTrue(configClient.getRecurse() == targetRecurse);
    }

    public void testGetWait() {
        int targetWait = 100;
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setWait(targetWait);
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, configClientOptions
        );
        assertTrue(configClient.getWait() == targetWait);
    }

    public void testGetInterval() {

        int targetInterval = 200;
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setInterval(targetInterval);
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, configClientOptions
        );
        assertTrue(configClient.getInterval() == targetInterval);
    }

    public void testGetService() {
        String targetService = "kvv";
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setService(targetService);
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, configClientOptions
        );
        assertTrue(configClient.getService().equals(targetService));
    }

    public void testGetStart() {
        boolean targetStart = true;
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setStart(targetStart);
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, configClientOptions
        );
        assertTrue(configClient.getStart() == targetStart);
    }

    public void testGetIndex() {
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, configClientOptions
        );
        assertTrue(configClient.getIndex() == 0);
    }

    public void testPrepareURI() throws URISyntaxException{

        ConfigClientOptions targetOptions = new ConfigClientOptions();
        targetOptions.setAPIVersion("v1");
        targetOptions.setService("KV");
        targetOptions.setWait(500);
        targetOptions.setRecurse(true);

        String fullUrl = String.format(
                "http://%s/%s/%s/%s?index=0&wait=%ds&recurse=%b",
                targetUrl,
                targetOptions.getAPIVersion(),
                targetOptions.getService(),
                targetKey,
                targetOptions.getWait(),
                targetOptions.getRecurse()
        );
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, targetOptions
        );
        URI uri = configClient.prepareURI();
        assertTrue(uri instanceof URI);
        assertTrue(uri.toString().equals(fullUrl));

    }

    public void testPrepareURIWhenRecureFalse() throws URISyntaxException{

        ConfigClientOptions targetOptions = new ConfigClientOptions();
        targetOptions.setAPIVersion("v1");
        targetOptions.setService("KV");
        targetOptions.setWait(500);

        String fullUrl = String.format(
                "http://%s/%s/%s/%s?index=0&wait=%ds",
                targetUrl,
                targetOptions.getAPIVersion(),
                targetOptions.getService(),
                targetKey,
                targetOptions.getWait()
        );
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, targetOptions
                );
        URI uri = configClient.prepareURI();
        assertTrue(uri instanceof URI);
        assertTrue(uri.toString().equals(fullUrl));
    }

    public void testUpdateLoalCacheWithAllCache() {
        String key1 = "sample_test/test1";
        String key2 = "sample_test/test2";
        String value1 = "MQ==";
        String value2 = "MG==";
        JSONObject obj1 = createMockContentJson(key1, value1, 123326);
        JSONObject obj2 = createMockContentJson(key2, value2, 123336);
        JSONArray objs = new JSONArray();
        objs.put(obj1);
        objs.put(obj2);

        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, new ConfigClientOptions()
        );

        boolean updated = configClient.updateLocalCache(objs);
        assertTrue(updated);
        assertTrue(configClient.allCache.containsKey(key1));
        assertTrue(configClient.allCache.containsKey(key2));
        assertTrue(configClient.allCache.get(key1).equals(value1));
        assertTrue(configClient.allCache.get(key2).equals(value2));
    }

    public void testUpdateLocalCacheWithIndexUpdate() {
        String key = "sample_test/test1";
        String value = "MQ==";
        int index = 123326;
        JSONObject obj = createMockContentJson(key, value, index);
        JSONArray objs = new JSONArray();
        objs.put(obj);
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, new ConfigClientOptions()
        );
        configClient.updateLocalCache(objs);
        assertTrue(configClient.getIndex() == index);
    }

    public void testUpdateLocalCacheIfNotUpdated() {
        String key = "sample_test/test1";
        String value = "MQ==";
        int index = 123326;
        JSONObject obj = createMockContentJson(key, value, index);
        JSONArray objs = new JSONArray();
        objs.put(obj);
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, new ConfigClientOptions()
        );
        configClient.updateLocalCache(objs);
        boolean updated = configClient.updateLocalCache(objs);
        assertFalse(updated);
    }

    private JSONObject createMockContentJson(String key, String value, int modifyIndex){
        JSONObject obj = new JSONObject();
        obj.put("Key", key);
        obj.put("Value", value);
        obj.put("ModifyIndex", modifyIndex);
        return obj;
    }
}
