// Host stand-in: under Robolectric it plays the phone around MainActivity. It sets the phone's
// state (Bluetooth, location permission, GPS, network), and does Android's part for
// Locator_Bluetooth_Service, which Robolectric leaves undone: it serves the service's binder to
// bindService, and creates the service with the started intent when the activity starts it.
package com.example.locator.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.locator.Locator_Bluetooth_Service;
import com.example.locator.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

public class PhoneHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<Locator_Bluetooth_Service> service = Robolectric.buildService(Locator_Bluetooth_Service.class);
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private boolean serviceCreated;

    /** A phone with a rotation sensor, Bluetooth on, location permission granted, GPS on and the network up. */
    public PhoneHost() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT);
        setGps(true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // The binder comes from onBind on a service whose onCreate has not run yet. Android, by
        // contrast, always creates a service before binding to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Locator_Bluetooth_Service.class), service.get().onBind(null));
    }

    public void setGps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Turns the phone to the heading, in degrees clockwise from north, as its rotation sensor reports it. */
    public void turnPhone(float degrees) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        double half = Math.toRadians(-degrees) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half), 0}).setTimestamp(1).build());
    }

    /** Starts MainActivity as the launcher would, and lets its bind go through. */
    public MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Services started during launch are forgotten here, so serveStartedService never creates
        // or starts the service for them, unlike Android, which would.
        shadowOf(app).clearStartedServices();
        return activity;
    }

    /** Creates the service if the activity started it, and hands it the started intent. */
    public void serveStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return;
        if (!serviceCreated) { service.create(); serviceCreated = true; }
        // Every start is delivered with startId 1. Android instead numbers successive starts of a
        // running service 1, 2, 3 and so on, which matters to any stopSelf(startId) call.
        service.withIntent(started).startCommand(0, 1);
    }

    /** The texts of the visible views under this one, a line each, with their ids. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            if ((view.getId() >>> 24) == 0x7f) out.append(view.getResources().getResourceEntryName(view.getId())).append(": ");
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The texts of the dialog on the screen, or "" when none shows. */
    public static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Runs the main looper, serving the service, until the condition holds or the time is up. */
    public boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            serveStartedService();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }
}
