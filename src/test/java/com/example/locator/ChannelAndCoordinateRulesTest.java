/*
 * Checks on an opened MainActivity which channels isChannelInvalid accepts for each network index.
 * It covers a plain finder and one whose version label reads as an UL model. It also checks that
 * every network's default channel passes that same check, and that formatCoordinates writes
 * latitude and longitude as degrees, minutes and rounded seconds with hemisphere letters.
 */
package com.example.locator;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.example.locator.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the ARFCN dialog and the position text rest on. */
@RunWith(RobolectricTestRunner.class)
public class ChannelAndCoordinateRulesTest {
    private final MainActivity a = new PhoneHost().open();

    // isChannelInvalid answers true when the channel lies outside every range of the network
    @Test public void plainFinderChannelRanges() {
        assertFalse(a.isChannelInvalid(10700, 0));
        assertFalse(a.isChannelInvalid(1050, 0));
        assertTrue(a.isChannelInvalid(9612, 0));
        assertFalse(a.isChannelInvalid(2649, 1));
        assertTrue(a.isChannelInvalid(2700, 1));
        assertFalse(a.isChannelInvalid(41589, 1));
        assertFalse(a.isChannelInvalid(1023, 2));
        assertTrue(a.isChannelInvalid(200, 2));
        assertFalse(a.isChannelInvalid(251, 3));
        assertTrue(a.isChannelInvalid(100, 3));
    }

    @Test public void ultrascanFinderChannelRanges() {
        ((TextView) a.findViewById(R.id.FinderVersionInfoTV)).setText("LOCATOR UL 2.4");
        assertFalse(a.isChannelInvalid(9612, 0));
        assertFalse(a.isChannelInvalid(1837, 0));
        assertTrue(a.isChannelInvalid(10700, 0));
        assertFalse(a.isChannelInvalid(18000, 1));
        assertTrue(a.isChannelInvalid(0, 1));
        assertFalse(a.isChannelInvalid(0, 2));
        assertTrue(a.isChannelInvalid(0, 3));
    }

    @Test public void defaultChannelPerNetwork() {
        assertEquals("10562", a.defaultChannel(0));
        assertEquals("0", a.defaultChannel(1));
        assertEquals("0", a.defaultChannel(2));
        assertEquals("128", a.defaultChannel(3));
        for (int network = 0; network < 4; network++) {
            // Each default has to pass the same check the ARFCN dialog applies, since the dialog
            // falls back to the default on bad input.
            assertFalse(a.isChannelInvalid(Integer.parseInt(a.defaultChannel(network)), network));
        }
    }

    @Test public void coordinatesInTheFourHemispheres() {
        assertEquals("50°27'0\"N 30°31'24\"E", a.formatCoordinates(50.4501, 30.5234));
        // Seconds are rounded, not cut: 33.8688 gives 52.128 minutes, so 52', and 0.128 × 60 =
        // 7.68 seconds rounds to 8; the minus sign becomes S.
        assertEquals("33°52'8\"S 151°12'33\"E", a.formatCoordinates(-33.8688, 151.2093));
        assertEquals("40°42'46\"N 74°0'22\"W", a.formatCoordinates(40.7128, -74.0060));
        assertEquals("22°54'13\"S 43°10'22\"W", a.formatCoordinates(-22.9035, -43.1729));
    }
}
