/*
 * Unit tests for ConfigClientExceptionHandler that use Mockito mocks for the client and the
 * callback. They check that 404 counts as handled and reports an empty map, and that 503 counts as
 * handled without touching the callback.
 */
package com.telvevel.configclient;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashMap;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.http.client.HttpResponseException;

public class ConfigClientExceptionHandlerTest extends TestCase {
    public ConfigClientExceptionHandlerTest(String testName) {
        super(testName);
    }

    public static Test suite() {
        return new TestSuite(ConfigClientExceptionHandlerTest.class);
    }

    public void testHandlerNotFoundGivesEmptyMap(){
        HttpResponseException ex = new HttpResponseException(404, "Not Found");
        ConfigResponseCallback mockCallback = mock(ConfigResponseCallback.class);
        // On a mock, updateLocalCache does nothing, so only the callback interaction is checked
        // here.
        ConsulConfigClient mockConfigClient = mock(ConsulConfigClient.class);
        when(mockConfigClient.getCallback()).thenReturn(mockCallback);

        boolean handled = ConfigClientExceptionHandler.handleHttpResponseException(mockConfigClient, ex);
        assertTrue(handled);
        // Mockito compares arguments with equals, so any empty map satisfies this check.
        verify(mockCallback).onUpdate(new HashMap<String, String>());
    }

    public void testHandlerUnavailableKeepsWatchingWithoutUpdate() {
        HttpResponseException ex = new HttpResponseException(503, "Service Unavailable");
        ConfigResponseCallback mockCallback = mock(ConfigResponseCallback.class);
        ConsulConfigClient mockConfigClient = mock(ConsulConfigClient.class);
        when(mockConfigClient.getCallback()).thenReturn(mockCallback);

        assertTrue(ConfigClientExceptionHandler.handleHttpResponseException(mockConfigClient, ex));
        // The 502 to 504 branch never calls getCallback, so the callback mock sees no calls.
        verifyNoInteractions(mockCallback);
    }
}
