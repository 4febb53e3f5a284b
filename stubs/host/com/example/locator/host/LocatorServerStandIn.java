// Stand-in for the locator server: a UDP server on loopback at the port MainActivity sends to.
// It reads each request as MainActivity builds it (the finder's payload, then peak angle,
// latitude, longitude and level as 8-byte doubles at the end), keeps the observations it
// receives, and answers with the latest ones (at most 6) as targets: a count byte, the target's
// transmit power as a double (mW), then for each target its time (long) and its angle, latitude,
// longitude and power (dBm) as doubles. The transmit power comes from where two bearings cross:
// each observer's level plus the Okumura-Hata loss over its distance to that point. While no two
// bearings cross, the power is unknown: 1 mW, and NaN for each target.
package com.example.locator.host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LocatorServerStandIn {
    /** The setting that MainActivity reads the server's address from. */
    public static final String ADDRESS_SETTING = "locator.server.host";
    public static final int PORT = 30300;
    private static final int MAX_TARGETS = 6;

    /** What one request tells: where the phone was, the bearing it found, the level, and when. */
    public static class Observation {
        public final long time; public final double angle, lat, lon, level;
        Observation(long time, double angle, double lat, double lon, double level) {
            this.time = time; this.angle = angle; this.lat = lat; this.lon = lon; this.level = level;
        }
    }

    private final DatagramSocket socket;
    private final List<Observation> observations = new ArrayList<>();

    /** Starts the server on 127.0.0.1 and points the setting at it. */
    public LocatorServerStandIn() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        System.setProperty(ADDRESS_SETTING, InetAddress.getLoopbackAddress().getHostAddress());
        Thread serving = new Thread(this::serve, "locator-server");
        serving.setDaemon(true);
        serving.start();
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                if (request.getLength() < 32) continue;
                ByteBuffer tail = ByteBuffer.wrap(buffer, request.getLength() - 32, 32);
                byte[] answer = answer(new Observation(System.currentTimeMillis(),
                        tail.getDouble(), tail.getDouble(), tail.getDouble(), tail.getDouble()));
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized byte[] answer(Observation received) {
        observations.add(received);
        List<Observation> latest = observations.subList(Math.max(0, observations.size() - MAX_TARGETS), observations.size());
        double transmitDbm = Double.NaN;
        for (int i = latest.size() - 1; i > 0 && Double.isNaN(transmitDbm); i--) {
            transmitDbm = transmitPower(latest.get(i - 1), latest.get(i));
        }
        ByteBuffer out = ByteBuffer.allocate(1 + 8 + latest.size() * 40);
        out.put((byte) latest.size());
        out.putDouble(Double.isNaN(transmitDbm) ? 1 : Math.pow(10, transmitDbm / 10));
        for (Observation o : latest) {
            out.putLong(o.time).putDouble(o.angle).putDouble(o.lat).putDouble(o.lon);
            out.putDouble(Double.isNaN(transmitDbm) ? Double.NaN : o.level);
        }
        return out.array();
    }

    /**
     * Where the bearings of a and b cross (on a local flat map around a, each bearing taken as
     * 360 - angle clockwise from north, as the phone draws them), the transmit power in dBm that
     * explains both levels; NaN when they do not cross ahead of both.
     */
    static double transmitPower(Observation a, Observation b) {
        double metresPerLon = 111320 * Math.cos(Math.toRadians(a.lat)), metresPerLat = 110540;
        double bx = (b.lon - a.lon) * metresPerLon, by = (b.lat - a.lat) * metresPerLat;
        double ax1 = Math.sin(Math.toRadians(360 - a.angle)), ay1 = Math.cos(Math.toRadians(360 - a.angle));
        double bx1 = Math.sin(Math.toRadians(360 - b.angle)), by1 = Math.cos(Math.toRadians(360 - b.angle));
        double cross = ax1 * by1 - ay1 * bx1;
        if (Math.abs(cross) < 1e-9) return Double.NaN;
        double toA = (bx * by1 - by * bx1) / cross, toB = (bx * ay1 - by * ax1) / cross;
        if (toA <= 0 || toB <= 0) return Double.NaN;
        return (a.level + hataLoss(toA) + b.level + hataLoss(toB)) / 2;
    }

    /** Okumura-Hata path loss in a large city, 1800 MHz, both antennas 1 m high, over metres. */
    static double hataLoss(double metres) {
        double mobileCorrection = 3.2 * Math.pow(Math.log10(11.75), 2) - 4.97;
        return 69.55 + 26.16 * Math.log10(1800) - mobileCorrection + 44.9 * Math.log10(Math.max(metres, 10) / 1000);
    }

    public synchronized List<Observation> observations() { return new ArrayList<>(observations); }

    public void stop() { socket.close(); }
}
