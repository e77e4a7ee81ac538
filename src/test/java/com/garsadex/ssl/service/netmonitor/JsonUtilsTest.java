/*
 * Checks that JsonUtils lookups, given JSON text or a JSONObject, return a default string or null
 * instead of throwing.
 */
package com.garsadex.ssl.service.netmonitor;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    private static final String JSON = "{\"host\":\"vpn.example.com\",\"port\":443,\"line\":{\"id\":\"7\"},\"list\":[1]}";

    @Test
    public void stringsAndObjectsWithDefaults() throws Exception {
        assertEquals("vpn.example.com", JsonUtils.getString(JSON, "host", "def"));
        // A number comes back as its text: port 443 gives "443".
        assertEquals("443", JsonUtils.getString(JSON, "port", "def"));
        // A missing, empty or null key, broken JSON and empty text all fall back to the default.
        for (String[] c : new String[][] {{JSON, "missing"}, {JSON, ""}, {JSON, null}, {"{broken", "host"}, {"", "host"}}) {
            assertEquals("def", JsonUtils.getString(c[0], c[1], "def"));
        }
        assertEquals("def", JsonUtils.getString((JSONObject) null, "host", "def"));

        assertEquals("7", JsonUtils.getJSONObject(JSON, "line").getString("id"));
        // getJSONObject gives null for a string value, for an array, and in every failure case
        // that getString covers.
        for (String[] c : new String[][] {{JSON, "host"}, {JSON, "list"}, {JSON, "missing"}, {JSON, ""}, {JSON, null},
                {"{broken", "line"}, {"", "line"}}) {
            assertNull(JsonUtils.getJSONObject(c[0], c[1]));
        }
        assertNull(JsonUtils.getJSONObject((JSONObject) null, "line"));
    }
}
