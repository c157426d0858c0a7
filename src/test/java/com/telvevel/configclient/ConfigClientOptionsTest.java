/*
 * Round-trip tests for ConfigClientOptions: each setter is called on a fresh instance, and the
 * matching getter must return the same value. The two time setters are also checked to throw
 * IllegalArgumentException for -1.
 */
package com.telvevel.configclient;

import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class ConfigClientOptionsTest extends TestCase {
    public ConfigClientOptionsTest(String testName) {
        super(testName);
    }

    public static Test suite() {
        return new TestSuite(ConfigClientOptionsTest.class);
    }

    public void testSetAndGetUrl() {
        // Each target value here and below differs from the field's default, so a setter that
        // stored nothing would fail its check.
        String targetUrl = "test_url";
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setUrl(targetUrl);
        assertTrue(configClientOptions.getUrl().equals(targetUrl));
    }

    public void testSetAndGetKey(){
        String targetKey = "test_key";
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setKey(targetKey);
        assertTrue(configClientOptions.getKey().equals(targetKey));
    }

    public void testSetAndGetCallback() {
        // Anonymous class with no equals override, so the later equals check is identity: the very
        // same instance must come back.
        ConfigResponseCallback targetCallback = new ConfigResponseCallback() {
            @Override
            public void onUpdate(Map<String, String> kvs) {

            }
        };

        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.SetCallback(targetCallback);
        assertTrue(configClientOptions.getCallback().equals(targetCallback));
    }

    public void testSetAndGetRecurse() {
        boolean targetRecurse = true;
        ConfigClientOptions configClientOption = new ConfigClientOptions();
        configClientOption.setRecurse(targetRecurse);
        // Booleans are primitives here, so == is an exact comparison.
        assertTrue(configClientOption.getRecurse() == targetRecurse);
    }

    public void testSetAndGetWait() {
        int targetWait = 100;
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        // 100 is not negative, so setWait stores it instead of throwing.
        configClientOptions.setWait(targetWait);
        assertTrue(configClientOptions.getWait() == targetWait);
    }

    public void testSetWaitWithLessThanZero() {
        try {
            int targetWait = -1;
            ConfigClientOptions configClientOptions = new ConfigClientOptions();
            configClientOptions.setWait(targetWait);
            // Reached only if setWait returned normally, which fails the test.
            assertTrue(false);
        } catch (IllegalArgumentException ex) {
            // Landing here for -1 is the expected outcome.
            assertTrue(true);
        }
    }

    public void testSetAndGetInterval() {
        int targetInterval = 200;
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        // Not negative, so the value replaces the default of 300.
        configClientOptions.setInterval(targetInterval);
        assertTrue(configClientOptions.getInterval() == targetInterval);
    }

    public void testSetIntervalWithLessThanZero() {
        try {
            int targetInterval = -1;
            ConfigClientOptions configClientOptions = new ConfigClientOptions();
            // Negative, so this must throw before the failing assertion below.
            configClientOptions.setInterval(targetInterval);
            assertTrue(false);
        } catch (IllegalArgumentException ex) {
            assertTrue(true);
        }
    }

    public void testSetAndGetAPIVersion() {
        String targetVersion = "v2";
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setAPIVersion(targetVersion);
        assertTrue(configClientOptions.getAPIVersion().equals(targetVersion));
    }

    public void testSetAndGetService() {
        // kvv differs from the default kv by one letter; the getter must return exactly what was
        // set.
        String targetService = "kvv";
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setService(targetService);
        assertTrue(configClientOptions.getService().equals(targetService));
    }

    public void testSetAndGetStart() {
        boolean targetStart = true;
        ConfigClientOptions configClientOptions = new ConfigClientOptions();
        configClientOptions.setStart(targetStart);
        // Only the stored flag is checked here.
        assertTrue(configClientOptions.getStart() == targetStart);
    }
}
