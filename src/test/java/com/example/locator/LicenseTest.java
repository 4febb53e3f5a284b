package com.example.locator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.example.locator.host.FinderStandIn;
import com.example.locator.host.LicenseServerStandIn;
import com.example.locator.host.PhoneHost;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence check that follows a connect, online through the licence-server stand-in and offline. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final PhoneHost host = new PhoneHost();
    private LicenseServerStandIn licenseServer;
    private FinderStandIn finder;

    @Before public void setUp() throws Exception {
        licenseServer = new LicenseServerStandIn();
        // Paired in setUp, since every test here needs the connect to pass the handshake.
        finder = new FinderStandIn(FinderTest.MAC, "Finder", "LOCATOR 2.4").pair();
    }

    @After public void tearDown() { licenseServer.stop(); }

    @Test public void onlineTheServerRefusesAndOkEndsTheApp() throws Exception {
        MainActivity a = host.open();
        a.findViewById(R.id.ConnectIB).performClick();
        assertTrue(host.runUntil(() -> PhoneHost.dialogTexts().contains("License not activated"), 10000));
        assertTrue(PhoneHost.dialogTexts().contains("You mac:00-1A-7D-DA-71-13."));
        SharedPreferences stored = a.getPreferences(Context.MODE_PRIVATE);
        // The stored answer is keyed on the dashed address, and the refusal is saved as dev_lic
        // false with today's date as exp_date.
        assertEquals("00-1A-7D-DA-71-13", stored.getString("mac", null));
        assertFalse(stored.getBoolean("dev_lic", true));
        assertEquals(LocalDate.now().toString(), stored.getString("exp_date", null));
        MainActivityTest.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertFalse(finder.device.createRfcommSocketToServiceRecord(Locator_Bluetooth_Service.SERIAL_PORT_UUID).isConnected());
    }

    /** Connects with no network and the given stored answer; the dialog texts once the check is done. */
    String offline(String mac, boolean licence, String expiry) throws Exception {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity a = host.open();
        // commit writes synchronously, so the values are in place before Connect starts the check.
        a.getPreferences(Context.MODE_PRIVATE).edit().putString("mac", mac).putBoolean("dev_lic", licence).putString("exp_date", expiry).commit();
        a.findViewById(R.id.ConnectIB).performClick();
        TextView version = a.findViewById(R.id.FinderVersionInfoTV);
        assertTrue(host.runUntil(() -> version.getText().toString().endsWith("00-1A-7D-DA-71-13"), 5000));
        // No assertion here: for another finder no dialog appears, and the wait just times out.
        host.runUntil(() -> !PhoneHost.dialogTexts().isEmpty(), 1000);
        // Offline, the licence server is never asked.
        assertTrue(licenseServer.macs().isEmpty());
        return PhoneHost.dialogTexts();
    }

    @Test public void offlineStoredAnswerWithoutLicence() throws Exception {
        // A stored refusal for this finder shows the same dialog as an online refusal, even with
        // an expiry still ahead.
        assertTrue(offline("00-1A-7D-DA-71-13", false, "2030-01-01").contains("License not activated"));
    }

    @Test public void offlineStoredLicenceThatExpired() throws Exception {
        String dialog = offline("00-1A-7D-DA-71-13", true, "2020-01-01");
        assertTrue(dialog.contains("License expired!"));
        // The expired dialog quotes the stored expiry and the dashed address.
        assertTrue(dialog.contains("You license has expired 2020-01-01. You mac:00-1A-7D-DA-71-13."));
    }

    @Test public void offlineStoredAnswerForAnotherFinder() throws Exception {
        // A stored answer for a different address is ignored and no dialog shows; dialogTexts then
        // yields an empty string.
        assertEquals("", offline("00-11-22-33-44-55", false, "2030-01-01"));
    }
}
