package com.example.locator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.example.locator.host.FinderStandIn;
import com.example.locator.host.LicenseServerStandIn;
import com.example.locator.host.PhoneHost;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that run through Locator_Bluetooth_Service and the finder, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FinderTest {
    static final String MAC = "00:1A:7D:DA:71:13";
    private final PhoneHost host = new PhoneHost();
    private LicenseServerStandIn licenseServer;
    private FinderStandIn finder;
    private MainActivity a;

    @Before public void setUp() throws Exception {
        licenseServer = new LicenseServerStandIn();
        finder = new FinderStandIn(MAC, "Finder", "LOCATOR 2.4");
    }

    @After public void tearDown() { licenseServer.stop(); }

    static int drawable(ImageView view) { return shadowOf(view.getDrawable()).getCreatedFromResId(); }
    String text(int id) { return MainActivityTest.text(a, id); }

    /** Pairs the finder, opens the app and presses Connect; waits for the version and the licence answer. */
    MainActivity connect() throws Exception {
        finder.pair();
        a = host.open();
        a.findViewById(R.id.ConnectIB).performClick();
        // Checked right after the click, before the looper runs, so it sees the state the click
        // sets synchronously.
        assertEquals("Connecting...", text(R.id.FinderVersionInfoTV));
        // The licence dialog is the last step of a connect, so waiting for it also waits for the
        // version line and the address.
        assertTrue(host.runUntil(() -> PhoneHost.dialogTexts().contains("License not activated"), 10000));
        return a;
    }

    /** Lets the finder's reports reach the screen. */
    void deliver() throws Exception { host.runUntil(() -> false, 300); }

    List<String> commandsAfter(Runnable action) throws Exception {
        // Counting first lets the result hold only what this action sent, not commands from
        // earlier steps.
        int before = finder.commands().size();
        action.run();
        deliver();
        List<String> all = finder.commands();
        return all.subList(before, all.size());
    }

    @Test public void connectShowsTheVersionAndTheOnlineIconAndChecksTheLicence() throws Exception {
        connect();
        // The label joins the finder's VER text and its address in dash form.
        assertEquals("LOCATOR 2.4 00-1A-7D-DA-71-13", text(R.id.FinderVersionInfoTV));
        assertEquals(R.drawable.ic_online, drawable(a.connectButton));
        assertEquals(Arrays.asList("00-1A-7D-DA-71-13"), licenseServer.macs());
    }

    @Test public void connectWithoutAPairedFinder() throws Exception {
        a = host.open();
        a.findViewById(R.id.ConnectIB).performClick();
        // With nothing bonded the service sends code 5 with arg2 2, which shows this toast; the
        // button stays clickable for another try.
        assertTrue(host.runUntil(() -> "Device not paired".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(R.drawable.ic_connect, drawable(a.connectButton));
        assertTrue(a.connectButton.isClickable());
    }

    @Test public void connectThatFails() throws Exception {
        // refuseConnect leaves the finder bonded but failing the socket connect, the path where
        // the service sends code 5 with arg2 0.
        finder.pair().refuseConnect();
        a = host.open();
        a.findViewById(R.id.ConnectIB).performClick();
        assertTrue(host.runUntil(() -> text(R.id.FinderVersionInfoTV).equals("Press connect to get finder version..."), 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is no connection to the device"));
        assertEquals(R.drawable.ic_connect, drawable(a.connectButton));
    }

    @Test public void linkDropShowsTheConnectIcon() throws Exception {
        connect();
        finder.dropLink();
        assertTrue(host.runUntil(() -> drawable(a.connectButton) == R.drawable.ic_connect, 5000));
        // After a drop the channel toolbar is hidden as well as the icon being reset.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ToolbarARFCN_Layout).getVisibility());
    }

    @Test public void batteryIconAndText() throws Exception {
        connect();
        finder.battery(76);
        deliver();
        assertEquals(R.drawable.ic_battery4, drawable(a.batteryImage));
        assertEquals("76%", text(R.id.bluetooth_modeIB));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bluetooth_modeIB).getVisibility());
        finder.battery(130);
        deliver();
        assertEquals(R.drawable.ic_battery_ch, drawable(a.batteryImage));
        // 130 means charging: the charging icon shows, and the text shows 130 - 100 = 30.
        assertEquals("30%", text(R.id.bluetooth_modeIB));
        finder.battery(0);
        deliver();
        assertEquals(R.drawable.ic_battery0, drawable(a.batteryImage));
    }

    @Test public void levelIconAndChartPoint() throws Exception {
        connect();
        finder.level(-54, 2);
        deliver();
        assertEquals(R.drawable.ic_level13, drawable(a.levelImage));
        LineData data = ((LineChart) a.findViewById(R.id.AntennaLineChart)).getData();
        assertEquals(4, data.getDataSetCount());
        // Dataset 0 stands for antenna 1, which sent no report and carries -120; antenna 2's -54
        // goes to dataset 1.
        assertEquals(-120f, data.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
        assertEquals(-54f, data.getDataSetByIndex(1).getEntryForIndex(0).getY(), 0f);
        finder.level(-200, 1);
        deliver();
        // -200 lies below every icon threshold and maps to the empty level icon.
        assertEquals(R.drawable.ic_level0, drawable(a.levelImage));
    }

    @Test public void fourAntennas() throws Exception {
        connect();
        finder.antennas(-60, -75, -90, -80);
        deliver();
        assertEquals(Arrays.asList("-60", "-75", "-90", "-80"), Arrays.asList(text(R.id.AntennaFrontTV),
                text(R.id.AntennaRightTV), text(R.id.AntennaBackTV), text(R.id.AntennaLeftTV)));
        // the phone faces north: front in sector 0, right in 6, back in 12, left in 18
        assertEquals(60f / 166 * 32, a.sectorValues.get(0), 0.01f);
        assertEquals(45f / 166 * 32, a.sectorValues.get(6), 0.01f);
        assertEquals(30f / 166 * 32, a.sectorValues.get(12), 0.01f);
        assertEquals(40f / 166 * 32, a.sectorValues.get(18), 0.01f);
        // Sector 1, next to the front antenna's sector, gets three quarters of its value.
        assertEquals(60f / 166 * 32 * 0.75f, a.sectorValues.get(1), 0.01f);
        LineData data = ((LineChart) a.findViewById(R.id.AntennaLineChart)).getData();
        assertEquals(4, data.getDataSetCount());
        // Dataset 3 is the left antenna, the fourth value of the ANT line.
        assertEquals(-80f, data.getDataSetByIndex(3).getEntryForIndex(0).getY(), 0f);
    }

    @Test public void arfcnReportShowsTheChannelAndNetwork() throws Exception {
        connect();
        finder.arfcn(62, 2);
        deliver();
        assertEquals("ARFCN: 62", text(R.id.ToolbarARFCN_TV));
        assertEquals("GSM 900/1800", text(R.id.ToolbarNetworkType_TV));
        finder.arfcn(300, 7);
        deliver();
        // A network index outside the known ones shows Unknown.
        assertEquals("Unknown", text(R.id.ToolbarNetworkType_TV));
    }

    /** Opens the ARFCN dialog, picks the network, types the channel and presses OK. */
    List<String> setChannel(int network, String channel) throws Exception {
        return commandsAfter(() -> {
            a.findViewById(R.id.ToolbarARFCN_Layout).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The spinner and the channel field share a parent; the first EditText found leads to
            // it, with child 0 the network spinner and child 1 the field.
            ViewGroup form = (ViewGroup) ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).getParent();
            ((Spinner) form.getChildAt(0)).setSelection(network);
            ((EditText) form.getChildAt(1)).setText(channel);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
    }

    /**
     * Depth-first search that returns the first view of the given type, or null when the tree has
     * none.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void arfcnDialogSendsTheChannelToTheFinder() throws Exception {
        connect();
        assertEquals(Arrays.asList("CH 62 2"), setChannel(2, "62"));
        assertEquals("ARFCN: 62", text(R.id.ToolbarARFCN_TV));
        assertEquals("GSM 900/1800", text(R.id.ToolbarNetworkType_TV));
        // an empty field takes the network's default channel
        assertEquals(Arrays.asList("CH 128 3"), setChannel(3, ""));
        // a channel outside the network's ranges: the toast, and the default channel
        assertEquals(Arrays.asList("CH 10562 0"), setChannel(0, "5"));
        // The rejected channel is still sent, replaced by network 0's default 10562, and the toast
        // and label show the fallback.
        assertEquals("ERROR: Invalid Channel", ShadowToast.getTextOfLatestToast());
        assertEquals("ARFCN: 10562", text(R.id.ToolbarARFCN_TV));
    }

    @Test public void speakerCycleReachesTheFinder() throws Exception {
        connect();
        View speaker = a.findViewById(R.id.SpeakerIB);
        // Labels are read right after each click, before deliver, so they record the cycle order
        // the clicks set synchronously.
        String[] shown = new String[4];
        List<String> sent = commandsAfter(() -> {
            for (int i = 0; i < 4; i++) { speaker.performClick(); shown[i] = text(R.id.SpeakerTypeTV); }
        });
        assertEquals(Arrays.asList("TONE", "BEEP", "VOICE+BEEP", "OFF"), Arrays.asList(shown));
        // OFF sends mode 0 with the off flag 1, while BEEP sends mode 0 with the flag 0.
        assertEquals(Arrays.asList("SPK 1 0", "SPK 0 0", "SPK 2 0", "SPK 0 1"), sent);
    }

    @Test public void autoAttenuationStepsTheFinderDown() throws Exception {
        connect();
        // One click switches attenuation to automatic, shown by the att_auto icon.
        a.findViewById(R.id.AttModeIB).performClick();
        assertEquals(R.drawable.att_auto, drawable(a.attModeButton));
        for (int step = 1; step <= 2; step++) {
            // A 40 dBm report on antenna 1; the test expects one attenuation step for each such
            // report.
            finder.level(40, 1);
            deliver();
            List<String> sent = commandsAfter(() -> {
                host.turnPhone(10);
                // Turning the phone and idling 4 s lets the automatic mode act, and each round
                // goes 10 dB further: ATT -10, then ATT -20.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            });
            assertEquals(Arrays.asList("ATT " + (-10 * step) + " 0"), sent);
        }
        a.findViewById(R.id.AttModeIB).performClick();
        assertEquals(R.drawable.att_manual, drawable(a.attModeButton));
        finder.level(40, 1);
        deliver();
        // Back in manual mode the same report and wait send no command.
        assertEquals(Arrays.asList(), commandsAfter(() -> {
            host.turnPhone(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }));
    }

    @Test public void finderHeadingTakesOverFromThePhone() throws Exception {
        connect();
        host.turnPhone(90);
        shadowOf(Looper.getMainLooper()).idle();
        // The polar chart turns opposite to the phone: a 90° heading gives a -90° rotation.
        assertEquals(-90f, a.polarChart.getRotation(), 0.5f);
        // the first finder heading is aligned with the phone's, later ones turn the compass
        finder.heading(30);
        deliver();
        assertEquals(-90f, a.polarChart.getRotation(), 0.5f);
        finder.heading(40);
        deliver();
        // Only the change since the first finder heading counts: 40 - 30 = 10°, so -90 + 10 = -80.
        assertEquals(-80f, a.polarChart.getRotation(), 0.5f);
        host.turnPhone(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the finder sends headings, turning the phone no longer moves the compass.
        assertEquals(-80f, a.polarChart.getRotation(), 0.5f);
    }

    @Test public void disconnectYesStopsTheServiceAndEndsTheApp() throws Exception {
        connect();
        a.connectButton.performClick();
        assertTrue(PhoneHost.dialogTexts().contains("Disconnect?"));
        MainActivityTest.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // Yes both finishes the activity and stops the service itself, not just unbinds from it.
        assertEquals(Locator_Bluetooth_Service.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void disconnectNoKeepsTheLink() throws Exception {
        connect();
        a.connectButton.performClick();
        // While the Disconnect? dialog is open the button already shows the connect icon; No
        // brings back the online icon.
        assertEquals(R.drawable.ic_connect, drawable(a.connectButton));
        MainActivityTest.click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        assertEquals(R.drawable.ic_online, drawable(a.connectButton));
        finder.battery(50);
        deliver();
        // A report still arrives after No, so the link was never closed.
        assertEquals("50%", text(R.id.bluetooth_modeIB));
    }

    @Test public void serviceFollowsTheActivityLifecycle() throws Exception {
        connect();
        // While the activity is started it holds one binding to the service.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        host.controller.pause().stop();
        // Stopping the activity unbinds its serviceConnection, but the service is stopped only
        // when the activity is destroyed.
        assertEquals(a.serviceConnection, shadowOf(host.app).getUnboundServiceConnections().get(0));
        host.controller.destroy();
        assertEquals(Locator_Bluetooth_Service.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }
}
