package com.example.locator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.example.locator.host.FinderStandIn;
import com.example.locator.host.LicenseServerStandIn;
import com.example.locator.host.LocatorServerStandIn;
import com.example.locator.host.PhoneHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.DefaultOverlayManager;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;

/** The exchange with the locator server stand-in, and the rules the map's targets rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocatorServerTest {
    private final PhoneHost host = new PhoneHost();
    private LicenseServerStandIn licenseServer;
    private LocatorServerStandIn locatorServer;
    private FinderStandIn finder;

    @Before public void setUp() throws Exception {
        licenseServer = new LicenseServerStandIn();
        locatorServer = new LocatorServerStandIn();
        finder = new FinderStandIn(FinderTest.MAC, "Finder", "LOCATOR 2.4").pair();
    }

    @After public void tearDown() { host.controller.pause().stop().destroy(); licenseServer.stop(); locatorServer.stop(); }

    static List<Polygon> circles(MainActivity a) {
        List<Polygon> circles = new ArrayList<>();
        // Every Polygon overlay counts, distance circles and the target mark alike, in overlay
        // order.
        for (Overlay overlay : a.mapView.getOverlays()) if (overlay instanceof Polygon) circles.add((Polygon) overlay);
        return circles;
    }

    /** The threads that reach the map's overlays from now on. */
    static List<Thread> overlayThreads(MainActivity a) {
        // Copy-on-write, because any thread may append while the test iterates.
        List<Thread> threads = new CopyOnWriteArrayList<>();
        OverlayManager overlays = new DefaultOverlayManager(a.mapView.getOverlayManager().getTilesOverlay()) {
            @Override public List<Overlay> overlays() { threads.add(Thread.currentThread()); return super.overlays(); }
        };
        // Only the first existing overlay is carried over; overlays the app adds later go through
        // this manager and get recorded.
        overlays.add(a.mapView.getOverlays().get(0));
        a.mapView.setOverlayManager(overlays);
        return threads;
    }

    /** How many of MainActivity's server exchanges wait for an answer. */
    static long waitingExchanges() {
        // A thread counts when its stack is inside a receive call and also inside MainActivity or
        // one of its nested classes, which the startsWith on the class name covers.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("receive"))
                && Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(MainActivity.class.getName()))).count();
    }

    /** Stands at a place, faces the heading, and lets the finder's front antenna find the strongest signal there. */
    void observe(MainActivity a, double lat, double lon, float heading) throws Exception {
        a.findViewById(R.id.ClearMaxIB).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat); here.setLongitude(lon); here.setAccuracy(5); here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        host.turnPhone(heading);
        // The front antenna is 60 dB stronger than the others, so the strongest signal lies
        // straight ahead.
        finder.antennas(-40, -100, -100, -100);
        host.runUntil(() -> false, 300);
        host.turnPhone(heading);
    }

    @Test public void exchangeDrawsTheTargetsOnTheMap() throws Exception {
        MainActivity a = host.open();
        List<Thread> drawing = overlayThreads(a);
        a.findViewById(R.id.ConnectIB).performClick();
        assertTrue(host.runUntil(() -> PhoneHost.dialogTexts().contains("License not activated"), 10000));
        // The LEV report sets the level each observation carries, -60, as the server check below
        // shows.
        finder.level(-60, 1);
        // the bearings: north-east from the west point, north-west from the east point
        observe(a, 50.45, 30.52, 315);
        assertTrue(host.runUntil(() -> circles(a).size() == 1, 12000));
        assertEquals(1, locatorServer.observations().size());
        assertEquals(315, locatorServer.observations().get(0).angle, 0);
        assertEquals(50.45, locatorServer.observations().get(0).lat, 1e-9);
        assertEquals(-60, locatorServer.observations().get(0).level, 0);
        // A single observation gives no target power yet, so its circle is red.
        assertEquals(Color.RED, circles(a).get(0).getOutlinePaint().getColor()); // power unknown yet

        observe(a, 50.45, 30.54, 45);
        // Two observations give two distance circles plus the Target mark.
        assertTrue(host.runUntil(() -> circles(a).size() == 3, 12000));
        List<Polygon> circles = circles(a);
        assertNotEquals(Color.RED, circles.get(0).getOutlinePaint().getColor());
        assertEquals("Distance:=" + a.tracker.target_distance[1] + "m", circles.get(1).getTitle());
        // The points lie 0.02° of longitude apart at 50.45°N, about 1418 m, so the crossing is 709
        // m east or west of each and about 712 m north, close to 1005 m away.
        assertEquals(1000, a.tracker.target_distance[0], 30); // 709 m east and north of each point
        assertEquals(1000, a.tracker.target_distance[1], 30);
        assertEquals("Target", circles.get(2).getTitle());
        assertEquals(50.4564, a.tracker.target_geo_position.getLatitude(), 0.0005);
        assertEquals(30.53, a.tracker.target_geo_position.getLongitude(), 0.0005);
        // Every touch of the overlays, including drawing the server's answers, happened on the
        // main thread.
        for (Thread thread : drawing) assertSame(Looper.getMainLooper().getThread(), thread);
    }

    @Test public void unreachableServerLeavesNoExchangeWaiting() throws Exception {
        locatorServer.stop();
        MainActivity a = host.open();
        a.findViewById(R.id.ConnectIB).performClick();
        assertTrue(host.runUntil(() -> PhoneHost.dialogTexts().contains("License not activated"), 10000));
        finder.level(-60, 1);
        observe(a, 50.45, 30.52, 315);
        // First an exchange has to be seen blocked in receive.
        assertTrue(host.runUntil(() -> waitingExchanges() > 0, 8000));
        // Then none may remain within 4.5 s, so an unreachable server never leaves an exchange
        // waiting.
        assertTrue(host.runUntil(() -> waitingExchanges() == 0, 4500));
    }

    @Test public void distanceFromAttenuationBounds() {
        MainActivity.TargetTracker tracker = host.open().tracker;
        tracker.setTargetPower(1); // 0 dBm: the attenuation is the level's opposite
        // With power 1 taken as 0 dBm, a level of -160 means 160 dB of attenuation, about 1220 m.
        assertEquals(1220, tracker.distanceFromAttenuation(-160), 15);
        // Weak attenuation is clamped to a 10 m floor.
        assertEquals(10, tracker.distanceFromAttenuation(-60));
        assertEquals(5000, tracker.distanceFromAttenuation(-165));
        // Past the model's range, and for NaN, the result is the 5000 m cap.
        assertEquals(5000, tracker.distanceFromAttenuation(Double.NaN));
    }

    @Test public void intersectOfTwoBearings() {
        MainActivity.TargetTracker tracker = host.open().tracker;
        GeoPoint west = new GeoPoint(50.45, 30.52), east = new GeoPoint(50.45, 30.54);
        // Bearings of 45° from the west point and 315° from the east point meet midway in
        // longitude, at 30.53, about 0.0064° north.
        GeoPoint crossing = tracker.intersect(west, 45, east, 315);
        assertEquals(50.4564, crossing.getLatitude(), 0.0001);
        assertEquals(30.53, crossing.getLongitude(), 0.0001);
        // Two bearings from the same point return that point.
        assertEquals(west, tracker.intersect(west, 45, new GeoPoint(50.45, 30.52), 315));
        assertNull(tracker.intersect(west, 270, east, 90)); // apart: no crossing near
        // Bearings of 0° and 359.9° are nearly parallel; their distant crossing is rejected just
        // like no crossing at all.
        assertNull(tracker.intersect(west, 0, east, 359.9)); // nearly parallel: the crossing is too far
    }
}
