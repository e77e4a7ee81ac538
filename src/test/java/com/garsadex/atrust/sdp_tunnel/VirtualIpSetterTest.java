package com.garsadex.atrust.sdp_tunnel;

import static org.junit.Assert.*;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VirtualIpSetterTest {

    @Test
    public void virtualAddressAvoidsTheRoutes() throws Exception {
        assertEquals(new Pair<>("2.3.2.1", 32), VirtualIpSetter.getAddressAuto(new HashSet<>()));
        assertEquals("2.3.2.2", address("2.3.2.1/32"));
        assertEquals("2.3.3.1", address("2.3.2.0/24"));
        assertEquals("2.3.4.1", address("2.3.3.0/24", "10.0.0.0/8", "2.3.2.0/24"));
        assertEquals("3.0.0.1", address("2.0.0.0/8"));
        assertEquals("2.3.2.1", address("2.3.3.0/24", "bad/8"));
        try {
            address("0.0.0.0/1");
            fail("no error when every address is taken");
        } catch (Exception expected) {
            assertEquals("ip over!", expected.getMessage());
        }
    }

    /**
     * Splits each a.b.c.d/n route at the slash into the pair the setter expects, and returns only
     * the chosen address.
     */
    private static String address(String... routes) throws Exception {
        Set<Pair<String, Integer>> set = new HashSet<>();
        for (String route : routes) {
            String[] parts = route.split("/");
            set.add(new Pair<>(parts[0], Integer.parseInt(parts[1])));
        }
        return VirtualIpSetter.getAddressAuto(set).first;
    }
}
