/*
 * Connects to the first bonded Bluetooth device over RFCOMM on a background thread, reads the
 * finder's text lines and relays each one to the activity as a Message whose arg1 is a code and
 * arg2 a value, and writes commands back on the same socket. onStartCommand takes the activity's
 * Messenger from the intent and starts the reader once, and the bound activity calls the public
 * setters through LocalBinder to send commands. The running flag is shared between the reader
 * thread and whoever calls setRunning. Closing the socket is how a stop unblocks the reader.
 */
package com.example.locator;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/**
 * The link to the paired finder over an RFCOMM serial port.
 *
 * The finder and the phone talk in text lines, one message a line, words split by spaces.
 * Finder to phone:
 *   VER text           its version, the first line after the connect
 *   BAT percent        battery, above 100 while charging
 *   LEV dBm antenna    signal level on the antenna 1..4
 *   ANT a1 a2 a3 a4    levels of the four antennas, in dBm
 *   ARFCN arfcn rat    the channel it listens to and the network's index
 *   HDG degrees        its heading
 * Phone to finder:
 *   CH arfcn network   listen to that channel
 *   SPK mode off       speaker mode, off 1 to silence it
 *   ATT dB option      attenuation
 * The last LEV or ANT line is the measurement report that getPayload() hands on.
 */
public class Locator_Bluetooth_Service extends Service {
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord; the tests open sockets with
     * the same constant, so both sides depend on it staying identical.
     */
    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String TAG = "LocatorService";

    public class LocalBinder extends Binder {
        /**
         * Lets a bound component in the same process call the public setters and getters directly
         * on this instance.
         */
        Locator_Bluetooth_Service getService() { return Locator_Bluetooth_Service.this; }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Set from the starting intent's MESSENGER extra; while it is null, send drops every message.
     */
    private Messenger messenger;
    private BluetoothSocket socket;
    private OutputStream out;
    /**
     * Written from the main thread and read by the reader loop, hence volatile; false before the
     * loop ends also marks the stop as deliberate, so no link-lost message follows.
     */
    private volatile boolean running;
    private volatile String finderVersion = "";
    /**
     * Holds the last LEV or ANT line as ASCII bytes; the service only swaps in new arrays, so a
     * caller of getPayload sees one whole report.
     */
    private volatile byte[] payload = new byte[0];
    private int attenuation = 0;
    /**
     * Stays null until the VER handshake succeeds.
     */
    public String deviceAddress;

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The running check keeps a second start from opening a second reader thread on the same
        // socket fields.
        if (intent != null && !running) {
            messenger = intent.getParcelableExtra("MESSENGER");
            running = true;
            Thread reader = new Thread(this::connect, "finder-link");
            // Daemon, so this thread alone never keeps the process alive.
            reader.setDaemon(true);
            reader.start();
        }
        // The system does not recreate the service after killing it; the activity has to start it
        // again.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() { setRunning(false); super.onDestroy(); }

    private void connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        // No adapter or no bonded device gives code 5 with arg2 2, the case the activity shows as
        // the device not being paired.
        if (bonded == null || bonded.isEmpty()) {
            running = false;
            send(5, 2, null);
            return;
        }
        // Only the first device the bonded set yields is tried; with several paired devices the
        // choice follows the set's iteration order.
        BluetoothDevice device = bonded.iterator().next();
        BufferedReader in;
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            out = socket.getOutputStream();
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            // The finder must open with a VER line; anything else, or end of stream, counts as a
            // failed connect (code 5, arg2 0). "VER LOCATOR 2.4" leaves finderVersion as "LOCATOR
            // 2.4".
            String hello = in.readLine();
            if (hello == null || !hello.startsWith("VER ")) throw new IOException("no version from the finder");
            finderVersion = hello.substring(4).trim();
            deviceAddress = device.getAddress();
        } catch (IOException e) {
            Log.e(TAG, "connect failed", e);
            running = false;
            send(5, 0, null);
            return;
        }
        // Code 1 tells the activity the handshake is done, so getFinderVersion and deviceAddress
        // are ready from here on.
        send(1, 0, null);
        try {
            String line;
            // readLine blocks; setRunning(false) closes the socket, which ends the wait with an
            // IOException or a null line.
            while (running && (line = in.readLine()) != null) {
                report(line.trim());
            }
        } catch (IOException e) {
            Log.e(TAG, "link lost", e);
        }
        // Only an end the service did not ask for is reported: after setRunning(false) the flag is
        // already false and no code 5 goes out.
        if (running) {
            running = false;
            send(5, 1, null);
        }
    }

    /** Turns one line from the finder into the message MainActivity.MessageHandler reads. */
    private void report(String line) {
        // Any run of whitespace splits words; an empty line yields one empty word and falls to the
        // default branch.
        String[] word = line.split("\\s+");
        try {
            switch (word[0]) {
                case "BAT": send(0, Integer.parseInt(word[1]), null); break;
                case "LEV":
                    // payload is replaced before the numbers are parsed, so a LEV line with bad
                    // numbers still becomes the payload.
                    payload = line.getBytes(StandardCharsets.US_ASCII);
                    int dBm = Integer.parseInt(word[1]), antenna = Integer.parseInt(word[2]);
                    // Puts the antenna in the upper 16 bits and the level, as 16-bit two's
                    // complement, in the lower: -54 dBm on antenna 2 gives 2<<16 | 0xFFCA =
                    // 196554, and the reader has to sign-extend the low half to get -54 back.
                    send(2, (antenna << 16) | (dBm & 0xFFFF), null);
                    break;
                case "ANT":
                    payload = line.getBytes(StandardCharsets.US_ASCII);
                    Bundle antennas = new Bundle();
                    // Exactly four values are read; a shorter ANT line throws
                    // ArrayIndexOutOfBoundsException and is only logged.
                    antennas.putIntArray("ANTENNAS", new int[] {Integer.parseInt(word[1]), Integer.parseInt(word[2]),
                            Integer.parseInt(word[3]), Integer.parseInt(word[4])});
                    send(10, 0, antennas);
                    break;
                case "ARFCN":
                    Bundle rat = new Bundle();
                    rat.putInt("RAT", Integer.parseInt(word[2]));
                    // arg2 carries the channel and the RAT extra carries the network index.
                    send(8, Integer.parseInt(word[1]), rat);
                    break;
                case "HDG": send(9, Integer.parseInt(word[1]), null); break;
                default: Log.w(TAG, "unknown report: " + line);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "bad report: " + line, e);
        }
    }

    private void send(int code, int arg2, Bundle data) {
        // Every message goes out with what left at 0; receivers tell them apart by arg1 alone.
        Message msg = Message.obtain();
        msg.arg1 = code;
        msg.arg2 = arg2;
        if (data != null) msg.setData(data);
        try {
            // RemoteException means the receiving side is gone; the message is dropped and the
            // reader carries on.
            if (messenger != null) messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "activity gone", e);
        }
    }

    private void command(String line) {
        // Before a connect finishes, and after a failed one, commands are dropped without notice.
        if (out == null) return;
        try {
            // Each command is one newline-terminated line, matching the line protocol the finder
            // reads.
            out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "command not sent: " + line, e);
        }
    }

    public void setRunning(boolean run) {
        running = run;
        // Closing the socket is what wakes the blocked readLine on the reader thread.
        if (!run && socket != null) {
            try { socket.close(); } catch (IOException e) { Log.e(TAG, "close failed", e); }
        }
    }

    public String getFinderVersion() { return finderVersion; }
    public byte[] getPayload() { return payload; }
    public void setChannel(int arfcn, int networkType) { command("CH " + arfcn + " " + networkType); }
    public void setSpeakerMode(int mode, boolean off) { command("SPK " + mode + " " + (off ? 1 : 0)); }
    /**
     * Keeps the dB value even when no link is up or the write fails, so getAttenuation reports
     * what was asked for, not what the finder accepted.
     */
    public void setAttenuation(int dB, int option) { attenuation = dB; command("ATT " + dB + " " + option); }
    public int getAttenuation() { return attenuation; }
}
