// The start: runs MainActivity under Robolectric as a phone would have it (Bluetooth on with the
// finder stand-in paired, location permission granted, GPS on, network up), with the licence-server
// and locator-server stand-ins on loopback and the settings pointed at them. It presses Connect,
// lets the finder report for a few seconds until the locator server has answered, prints the texts
// on the screen, the dialog, the finder's commands and the map's targets, and writes the screen to
// target/screen.png. Run it with: mvn -q test -Dtest=PhoneStart
package com.example.locator.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.example.locator.MainActivity;
import com.example.locator.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class PhoneStart {
    @Test public void start() throws Exception {
        PhoneHost host = new PhoneHost();
        LicenseServerStandIn licenseServer = new LicenseServerStandIn();
        LocatorServerStandIn locatorServer = new LocatorServerStandIn();
        FinderStandIn finder = new FinderStandIn("00:1A:7D:DA:71:13", "Finder", "LOCATOR 2.4").pair();
        MainActivity activity = host.open();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.4501); here.setLongitude(30.5234); here.setAccuracy(8); here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        activity.findViewById(R.id.ConnectIB).performClick();
        TextView version = activity.findViewById(R.id.FinderVersionInfoTV);
        host.runUntil(() -> version.getText().toString().endsWith("00-1A-7D-DA-71-13"), 5000);
        host.runUntil(() -> !PhoneHost.dialogTexts().isEmpty(), 10000); // the licence server's answer
        finder.battery(76);
        finder.arfcn(62, 2);
        for (int i = 0; i < 8; i++) {
            finder.level(-70 + 3 * i, 1 + i % 4);
            finder.heading(40 + 10 * i);
            host.runUntil(() -> false, 700);
        }
        finder.antennas(-60, -75, -90, -80);
        host.runUntil(() -> false, 500);
        MapView map = activity.findViewById(R.id.OSM_MV);
        host.runUntil(() -> map.getOverlays().size() > 1, 6000);

        View screen = activity.getWindow().getDecorView();
        System.out.print("== texts on the screen ==\n" + PhoneHost.texts(screen));
        System.out.print("== dialog ==\n" + PhoneHost.dialogTexts());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("== toast == " + ShadowToast.getTextOfLatestToast());
        System.out.println("== finder received == " + finder.commands());
        System.out.println("== locator server observations == " + locatorServer.observations().size());
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Polygon) System.out.println("== on the map == " + ((Polygon) overlay).getTitle());
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen written to target/screen.png");
        licenseServer.stop();
        locatorServer.stop();
    }
}
