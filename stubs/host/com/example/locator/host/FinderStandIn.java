// Stand-in for the finder device (a device is not rebuilt): under Robolectric's Bluetooth shadows
// it pairs a finder with a MAC and a name, answers the connect with its version, sends the
// reports its caller gives it in Locator_Bluetooth_Service's line format, and records the
// commands it receives.
package com.example.locator.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FinderStandIn {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public final BluetoothDevice device;
    private final BluetoothSocket socket;
    private final OutputStream toPhone;
    private final InputStream fromPhone;
    private final List<String> commands = new ArrayList<>();
    private final StringBuilder partial = new StringBuilder();

    /** A finder in reach, not yet paired; its version is its answer to the connect. */
    public FinderStandIn(String mac, String name, String version) throws IOException {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Robolectric hands every RFCOMM connect the same socket: this is the finder's end of it.
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        toPhone = shadowOf(socket).getInputStreamFeeder();
        fromPhone = shadowOf(socket).getOutputStreamSink();
        send("VER " + version);
    }

    public FinderStandIn pair() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return this;
    }

    /** The finder is out of reach: the next connect fails. */
    public void refuseConnect() throws IOException { socket.close(); }

    /** The link drops. */
    public void dropLink() throws IOException { toPhone.close(); }

    public void battery(int percent) throws IOException { send("BAT " + percent); }
    public void level(int dBm, int antenna) throws IOException { send("LEV " + dBm + " " + antenna); }
    public void antennas(int front, int right, int back, int left) throws IOException { send("ANT " + front + " " + right + " " + back + " " + left); }
    public void arfcn(int arfcn, int rat) throws IOException { send("ARFCN " + arfcn + " " + rat); }
    public void heading(int degrees) throws IOException { send("HDG " + degrees); }

    private void send(String line) throws IOException {
        toPhone.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        toPhone.flush();
    }

    /** Every whole command line received so far, oldest first. */
    public List<String> commands() throws IOException {
        while (fromPhone.available() > 0) {
            int c = fromPhone.read();
            if (c == '\n') { commands.add(partial.toString()); partial.setLength(0); } else partial.append((char) c);
        }
        return commands;
    }
}
