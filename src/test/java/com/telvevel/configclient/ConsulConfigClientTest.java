/*
 * Tests ConsulConfigClient at three levels. The first covers getters that read through to the
 * options object. The second calls prepareURI and updateLocalCache directly. The third runs the
 * polling thread against a local com.sun HttpServer that answers every request with a fixed status
 * and body. The thread tests share server, watchingClient, received and the updates latch;
 * startWatching sets these up and tearDown stops them.
 */
package com.telvevel.configclient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConsulConfigClientTest extends TestCase {

    private String targetUrl = "test_url";
    private String targetKey = "test_key";
    /**
     * Do-nothing callback for the tests that never start the thread.
     */
    private ConfigResponseCallback targetCallback = new ConfigResponseCallback() {
        @Override
        public void onUpdate(Map<String, String> kvs) {

        }
    };

    private HttpServer server;
    private ConsulConfigClient watchingClient;
    /**
     * Copy of the map passed to the last callback; it stays null until a callback runs.
     */
    private Map<String, String> received;
    /**
     * Counts down on the first callback; TestSuite builds a new instance per test method, so each
     * test gets a fresh latch.
     */
    private CountDownLatch updates = new CountDownLatch(1);

    public ConsulConfigClientTest(String testName) {
        super(testName);
    }

    public static Test suite() {
        return new TestSuite(ConsulConfigClientTest.class);
    }

    public void testGetUrl(){

        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        // The constructor writes targetUrl into the options again, so the getter reflects the
        // constructor argument.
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
        // Only the key is set here; the callback reaches the options through the constructor.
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
        // Not negative, so 100 is stored and read back through the client.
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
        // A new client has parsed no response, so index is still its initial 0.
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
        // True for any non-null result; the real check is the string comparison below.
        assertTrue(uri instanceof URI);
        assertTrue(uri.toString().equals(fullUrl));

    }

    public void testPrepareURIWhenRecurseFalse() throws URISyntaxException{

        ConfigClientOptions targetOptions = new ConfigClientOptions();
        targetOptions.setAPIVersion("v1");
        targetOptions.setService("KV");
        targetOptions.setWait(500);

        // Same as above but without the recurse parameter, which prepareURI leaves out when
        // recurse is false.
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

    public void testUpdateLocalCacheWithAllCache() {
        String key1 = "sample_test/test1";
        String key2 = "sample_test/test2";
        String value1 = "MQ==";
        // Values are compared only as strings; the cache stores them as received, without
        // decoding.
        String value2 = "MG==";
        JSONObject obj1 = createMockContentJson(key1, value1, 123326);
        JSONObject obj2 = createMockContentJson(key2, value2, 123336);
        JSONArray objs = new JSONArray();
        objs.put(obj1);
        objs.put(obj2);

        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, new ConfigClientOptions()
        );

        // A fresh cache makes both keys new, so the call reports an update.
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
        // index was 0 and 123326 is larger, so it becomes the new index.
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
        // Second identical call: every value matches the cache and no key disappears, so it
        // reports false.
        boolean updated = configClient.updateLocalCache(objs);
        assertFalse(updated);
    }

    public void testUpdateLocalCacheDropsDeletedKey() {
        JSONArray objs = new JSONArray();
        objs.put(createMockContentJson("sample_test/test1", "MQ==", 123326));
        objs.put(createMockContentJson("sample_test/test2", "MG==", 123336));
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, new ConfigClientOptions()
        );
        configClient.updateLocalCache(objs);
        // Dropping test2 from the array makes the next call's retainAll remove it, and that
        // removal alone makes the result true.
        objs.remove(1);
        assertTrue(configClient.updateLocalCache(objs));
        assertFalse(configClient.allCache.containsKey("sample_test/test2"));
        // test1 is still listed, so retainAll keeps it.
        assertTrue(configClient.allCache.containsKey("sample_test/test1"));
    }

    public void testHandlerNotFoundClearsCacheSoReturningPairsAreReported() {
        JSONArray objs = new JSONArray().put(createMockContentJson("sample_test/test1", "MQ==", 123326));
        ConsulConfigClient configClient = new ConsulConfigClient(
                targetUrl, targetKey, targetCallback, new ConfigClientOptions()
        );
        configClient.updateLocalCache(objs);

        // 404 empties the cache, so sending the same pair again counts as new and returns true.
        ConfigClientExceptionHandler.handleHttpResponseException(
                configClient, new HttpResponseException(404, "Not Found"));
        assertTrue(configClient.updateLocalCache(objs));
    }

    public void testRunHandsPairsToCallback() throws Exception {
        JSONObject folder = createMockContentJson("sample_test/", "", 123300);
        // A folder-like entry with a JSON null Value is skipped by updateLocalCache, so the
        // callback sees only two pairs.
        folder.put("Value", JSONObject.NULL);
        JSONArray objs = new JSONArray();
        objs.put(createMockContentJson("sample_test/test1", "MQ==", 123326));
        objs.put(createMockContentJson("sample_test/test2", "MG==", 123336));
        objs.put(folder);

        // The server answers every request with 200 and this array; the first poll fills the cache
        // and fires the callback.
        startWatching(200, objs.toString());
        assertTrue(updates.await(5, TimeUnit.SECONDS));
        // received is written on the client thread; the countDown before a successful await makes
        // that write visible here.
        assertEquals(2, received.size());
        assertEquals("MQ==", received.get("sample_test/test1"));
        assertEquals("MG==", received.get("sample_test/test2"));
    }

    public void testRunGivesEmptyMapOnNotFoundAndGoesOn() throws Exception {
        // An empty body makes the handler send -1 as its length, so there is no body. 404 goes
        // down the handler path that sends an empty map.
        startWatching(404, "");
        assertTrue(updates.await(5, TimeUnit.SECONDS));
        assertTrue(received.isEmpty());
        // A handled status keeps the loop alive; the thread is now sleeping for its one-second
        // interval.
        assertTrue(watchingClient.isAlive());
    }

    public void testRunEndsOnUnhandledStatus() throws Exception {
        // 403 falls to the handler's default branch, so run calls printMessageAndLeave and the
        // thread exits after the aborted sleep.
        startWatching(403, "");
        // join gives up after 5 s even if the thread still runs; isAlive then decides the test.
        watchingClient.join(5000);
        assertFalse(watchingClient.isAlive());
        // No callback ever ran, so received stays null.
        assertNull(received);
    }

    @Override
    protected void tearDown() throws Exception {
        // Interrupting ends the loop at its next check or sleep; join waits up to 5 s for that.
        if(watchingClient != null) {
            watchingClient.interrupt();
            watchingClient.join(5000);
        }
        if(server != null) {
            server.stop(0);
        }
    }

    /**
     * Must run before any await; it replaces server and watchingClient, so each test calls it
     * once.
     */
    private void startWatching(final int status, final String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // -1 tells HttpServer there is no body; a positive length is sent as
                // Content-Length.
                exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();

        ConfigClientOptions options = new ConfigClientOptions();
        options.setRecurse(true);
        // A one-second sleep between polls keeps the thread tests short.
        options.setInterval(1);
        watchingClient = new ConsulConfigClient(
                "127.0.0.1:" + server.getAddress().getPort(), "sample_test/", new ConfigResponseCallback() {
                    @Override
                    public void onUpdate(Map<String, String> kvs) {
                        // Copied because the client passes its live cache map, which later polls
                        // change.
                        received = new HashMap<String, String>(kvs);
                        updates.countDown();
                    }
                }, options
        );
        watchingClient.start();
    }

    /**
     * Builds one entry in the shape updateLocalCache reads: Key, Value and ModifyIndex.
     */
    private JSONObject createMockContentJson(String key, String value, int modifyIndex){
        JSONObject obj = new JSONObject();
        obj.put("Key", key);
        obj.put("Value", value);
        obj.put("ModifyIndex", modifyIndex);
        return obj;
    }
}
