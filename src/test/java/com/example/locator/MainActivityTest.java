/*
 * Drives MainActivity under Robolectric through a PhoneHost that stands for a phone with Bluetooth
 * on, location granted, GPS on and a rotation sensor. Each test changes one part of that state,
 * opens the activity, and then acts as the user or the system would: it presses buttons, answers
 * dialogs, returns results for started activities and feeds sensor or location events. It then
 * checks the views, toasts, started intents and system-service shadows. Queued work only runs when
 * a test idles the main looper, so every step that posts work is followed by an idle before the
 * asserts.
 */
package com.example.locator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aurelhubert.polarchart.PolarChart;
import com.example.locator.host.PhoneHost;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import java.util.Collections;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that need no finder, through MainActivity as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from the host's default
     * phone. Any change to that state, such as setGps or denying permissions, must come before
     * host.open().
     */
    private final PhoneHost host = new PhoneHost();

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * layout has no view with that id.
     */
    static String text(MainActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Presses a button on the most recently created dialog. If no dialog was ever shown, this
     * fails with a NullPointerException.
     */
    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The dialog hands its button listener and its dismiss to the main looper's queue. Without
        // this idle, their effects would not be visible to the asserts that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void opensTheScreen() {
        MainActivity a = host.open();
        assertNotNull(a.getSupportActionBar());
        assertTrue(a.findViewById(R.id.AntennaLineChart) instanceof LineChart);
        assertNotNull(((LineChart) a.findViewById(R.id.AntennaLineChart)).getData());
        assertTrue(a.findViewById(R.id.polar_chart) instanceof PolarChart);
        assertEquals(24, a.sectorValues.size());
        assertTrue(a.mapView.getOverlays().get(0) instanceof MyLocationNewOverlay);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.BatteryIV).getVisibility());
        // With no finder connected, the battery icon and the Bluetooth-mode button stay hidden.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.bluetooth_modeIB).getVisibility());
    }

    @Test public void noBluetoothShowsTheErrorAndFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity a = host.open();
        assertEquals("Error - Device doesn't support Bluetooth", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test public void bluetoothOffAsksToEnableItThenShowsTheError() {
        // This overrides the enabled adapter that the host's constructor set, so it has to run
        // after the field initialiser and before open().
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity a = host.open();
        // Taking the request from the shadow removes it, and the same intent is handed back to
        // receiveResult so the result reaches the matching request.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(a.isFinishing()); // the request waits for the user's answer
        // RESULT_CANCELED plays the user declining to turn Bluetooth on.
        shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Error - You have not turned on bluetooth", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test public void gpsOffCancelHidesTheMapSwitch() {
        host.setGps(false);
        MainActivity a = host.open();
        assertTrue(PhoneHost.dialogTexts().contains("GPS settings"));
        // Cancel means the map is never built, so mapView stays null.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.MapCompassSwIB).getVisibility());
        assertNull(a.mapView);
    }

    @Test public void gpsOffSettingsStartsTheMapOnceGpsIsOn() {
        host.setGps(false);
        MainActivity a = host.open();
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Returning while GPS is still off must show the GPS dialog again and still build no map.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null); // back with GPS still off
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.mapView);
        assertTrue(PhoneHost.dialogTexts().contains("GPS settings"));
        click(DialogInterface.BUTTON_POSITIVE);
        // GPS is switched on before the second result comes back, because the activity reads the
        // provider state on return and not when the button is pressed.
        host.setGps(true);
        // This takes the settings intent started by the second press.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNotNull(a.mapView);
    }

    @Test public void firstLaunchAsksForLocationBeforeRequestingIt() {
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity a = host.open();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        LocationManager locations = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // While the permission answer is pending, no GPS updates may be requested.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Robolectric does not answer permission requests on its own. The test records the grant
        // in the shadow and then calls the callback directly, so the two agree.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertNotNull(a.mapView);
    }

    @Test public void destroyReleasesTheSensorLocationUpdatesAndTimer() {
        MainActivity a = host.open();
        // Runs the lifecycle in Android's order down to onDestroy.
        host.controller.pause().stop().destroy();
        assertFalse(shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).hasListener(a));
        LocationManager locations = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        // java.util.Timer.schedule throws IllegalStateException once the timer has been cancelled,
        // so this proves destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> a.timer.schedule(new TimerTask() { public void run() {} }, 1000));
    }

    @Test public void phoneHeadingTurnsTheCompassAndFillsTheSectors() {
        MainActivity a = host.open();
        host.turnPhone(90); // to the east
        assertNotNull(a.findViewById(R.id.compassIV).getAnimation());
        // The compass animation is set at once, but the chart and map rotations only show after
        // queued work runs.
        shadowOf(Looper.getMainLooper()).idle();
        // A heading of 90 degrees gives a rotation of -90, checked within half a degree.
        assertEquals(-90f, a.findViewById(R.id.polar_chart).getRotation(), 0.5f);
        assertEquals(-90f, a.mapView.getMapOrientation(), 0.5f);
        assertEquals(Collections.nCopies(24, 0f), a.sectorValues);
    }

    @Test public void mapCompassSwitchShowsAndHidesTheMap() {
        MainActivity a = host.open();
        // The label names the mode the next click leads to: "COMPASS" while the map shows, and
        // "MAP" while it is hidden.
        a.findViewById(R.id.MapCompassSwIB).performClick();
        assertEquals("COMPASS", text(a, R.id.MapCompassSwTV));
        assertEquals(View.VISIBLE, a.mapView.getVisibility());
        a.findViewById(R.id.MapCompassSwIB).performClick();
        assertEquals("MAP", text(a, R.id.MapCompassSwTV));
        assertEquals(View.INVISIBLE, a.mapView.getVisibility());
    }

    @Test public void clearMaxZeroesTheSectorsAndEmptiesTheChart() {
        MainActivity a = host.open();
        LineData data = ((LineChart) a.findViewById(R.id.AntennaLineChart)).getData();
        // An empty data set is added so there is something for the clear to remove.
        data.addDataSet(new com.github.mikephil.charting.data.LineDataSet(new java.util.ArrayList<>(), "1"));
        a.findViewById(R.id.ClearMaxIB).performClick();
        assertEquals(Collections.nCopies(24, 0f), a.sectorValues);
        assertEquals(0, data.getDataSetCount());
    }

    @Test public void positionUpdateShowsTheCoordinates() {
        MainActivity a = host.open();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Worked example for the expected text below. Latitude 0.4501 × 60 = 27.006', and 0.006 ×
        // 60 = 0.36", so the text reads 27'0". Longitude 0.5234 × 60 = 31.404', and 0.404 × 60 =
        // 24.24", so it reads 31'24". An accuracy of 12.7 shows as 12m, meaning it is cut, not
        // rounded.
        here.setLatitude(50.4501); here.setLongitude(30.5234); here.setAccuracy(12.7f); here.setTime(1);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The simulated location reaches the activity through the main looper, so the text only
        // changes after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50°27'0\"N 30°31'24\"E Accuracy: 12m", text(a, R.id.GeographicDataTV));
    }
}
