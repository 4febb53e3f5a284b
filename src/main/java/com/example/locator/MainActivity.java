/*
 * Main screen of the locator: it starts and binds a Bluetooth service and turns the messages it
 * sends to MessageHandler into a level image, battery icon, four-antenna line chart, 24-sector
 * polar chart and a compass whose needle points at the strongest sector. Heading comes from the
 * phone's rotation-vector sensor until the device sends its own heading, after which a stored
 * offset keeps the two aligned. Once a level message has arrived and a location fix exists, a
 * timer sends payload, peak angle, position and level to a UDP server every 5 s, and TargetTracker
 * draws the returned targets on the osmdroid map. The first connect message also starts a
 * LicenseCheckTask that can close the activity.
 */
package com.example.locator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import com.aurelhubert.polarchart.PolarChart;
import com.github.mikephil.charting.charts.LineChart;

import org.osmdroid.util.GeoPoint;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.views.MapView;

/**
 * Registered as the GPS and network location listener in initMap and as the rotation-vector
 * listener in onCreate; both are removed in onDestroy.
 */
public class MainActivity extends AppCompatActivity implements LocationListener, SensorEventListener {
    TextView versionText;
    ImageView levelImage;
    PolarChart polarChart;
    ImageView batteryImage;
    TextView geoText;
    Intent serviceIntent;
    Locator_Bluetooth_Service bluetoothService;
    ImageButton connectButton;
    ServiceConnection serviceConnection;
    private org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay myLocationOverlay;
    private LineChart antennaLineChart;
    SensorManager sensorManager;
    private float[] smoothedSensorValues = new float[5];

    /**
     * Capacity of every TargetTracker array; the count read from the server is clamped to this
     * value so target indexes stay within bounds.
     */
    private static final int MAX_TARGETS = 6;
    /**
     * Set by the first level message so the timer task is scheduled only once; scheduling the same
     * TimerTask a second time throws IllegalStateException.
     */
    public boolean timerStarted=false;
    /**
     * autoAttInProgress allows one auto-attenuation step at a time and pauses bearing-history
     * writes while it settles; peakAngle is the strongest sector index times 15, sent to the
     * server.
     */
    private boolean autoAttInProgress = false; private int peakAngle = 0;
    /**
     * Last position read from the map's location overlay; stays 0.0 when the map was never
     * initialised.
     */
    private double myLatitude = 0.0; private double myLongitude = 0.0;
    /**
     * NaN until the first level message; that same message starts the timer, so every request
     * carries a measured level.
     */
    private double currentLevel = Double.NaN;
    /**
     * hasLocation turns true on the first location callback and gates the timer's server requests;
     * lastArg only records the last connect message's arg2.
     */
    private int lastArg=0; private boolean hasLocation = false;
    /**
     * connectedNotified makes the first-connect work (version label, license check, delayed button
     * enable) run once per activity instance.
     */
    private boolean autoAttEnabled = false; private boolean connectedNotified = false;
    /**
     * signalLevel is the last rounded level on the 0..32 scale; disconnecting, once set,
     * suppresses the license and disconnect dialogs.
     */
    private int signalLevel = 0; private boolean disconnecting = false;
    private Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Last battery value shown; values above 100 mean charging and are displayed as the value
     * minus 100.
     */
    private int batteryLevel = 0; private boolean mapShown=false;
    /**
     * Start angles for the next compass and needle animations, so each rotation continues from
     * where the previous one ended.
     */
    private float lastRotation = 0, lastNeedleRotation = 0;

    /**
     * Becomes true with the first device heading message; from then on the phone sensor no longer
     * drives onHeadingChanged, and a not-connected message clears it again.
     */
    private boolean orientationLocked = false;
    /**
     * Degrees added to the device heading so it matches the phone heading at the moment of
     * locking, kept in 0..360.
     */
    private float headingOffset = 0.0f;
    private float rawHeading = 0.0f;
    private float sensorHeading = 0.0f;

    /**
     * True while per-antenna arrays arrive; a single-level message or a disconnect clears it,
     * which switches the polar chart back to the bearing-history average.
     */
    private boolean antennaDataReceived = false;
    /**
     * Antenna number 1..4 taken from the high half of a level message; selects which label and
     * chart line carry the level.
     */
    private int activeAntenna = 1;
    /**
     * Mode the speaker button will send next; the cycle runs 1, 2, 3, 0 and back to 1.
     */
    private int speakerMode=1;
    final String logTag = "LocatorMain";
    /**
     * The bluetoothService reference is only assigned on connection, so button, timer and
     * auto-attenuation calls into it check this flag first.
     */
    private boolean serviceBound = false;
    /**
     * Assigned by LicenseCheckTask on its own thread, which also writes the license values through
     * the editor.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Bytes fetched from the service that open every UDP request; refreshed only while bound,
     * otherwise the previous payload is reused.
     */
    private byte[] udpPayload;
    TargetTracker tracker = new TargetTracker();
    private LocationManager locationManager; BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    ImageButton speakerButton, attModeButton, clearMaxButton, mapCompassButton; ImageView compassImage,compassPointImage;
    LinearLayout arfcnLayout; TextView arfcnText, networkTypeText; TextView antennaFrontText; TextView antennaBackText; TextView antennaLeftText; TextView antennaRightText;
    TextView speakerTypeText, bluetoothModeText, mapCompassText; ArrayList<Float> sectorValues = new ArrayList<>();
    /**
     * One TimerTask instance for the whole activity, cancelled with the timer in onDestroy;
     * messageCount counts level messages.
     */
    Timer timer = new Timer();private TimerTask timerTask = new UpdateTimerTask ();public int messageCount=0;
    private boolean connecting = false;
    Context context = this;

    /** OSMDROID */
    MapView mapView = null;
    /**
     * One slot per whole degree holding the signal level last seen at that heading; zeroed by
     * Clear Max and averaged into sectors in onHeadingChanged.
     */
    private int[] bearingHistory = new int[360];
    /**
     * Runs on the Timer's thread every 5 s and hops to the UI thread, where hasLocation is read
     * and the request is started; the network work itself runs on a separate thread.
     */
    class UpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(logTag,"timer");
                    if(hasLocation==true){
                        requestDataFromServer();
                    }

                }
            });
        }
    }
    /**
     * Uses ByteBuffer's default big-endian order, so 1.0 becomes 3F F0 00 00 00 00 00 00, the same
     * order getDouble uses when the reply is read back.
     */
    public static byte[] doubleToBytes( double data) {
        byte[] bytes = new byte[Double.BYTES];
        ByteBuffer.wrap(bytes).putDouble(data);
        return bytes;
    }
    /**
     * Builds one datagram from the service payload followed by peak angle, latitude, longitude and
     * level as 8-byte doubles, sends it, waits up to 3 s for a reply and parses it into the
     * tracker. The reply is a count byte, an 8-byte target power, then 40 bytes per target: a
     * timestamp long and angle, latitude, longitude and power doubles. Drawing is posted back
     * through a Handler and skipped when nothing was received.
     */
    private void requestDataFromServer(){
        // Created on the calling thread, the UI thread because the timer posts there, so the
        // drawing posted at the end runs on the UI thread.
        final Handler handler = new Handler();
        // One-element array so the worker thread can hand the result out; it stays empty after any
        // IOException, including a receive timeout.
        final String[] serverResponse={""};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket ds = null;
                try {
                    ds = new DatagramSocket();
                    ds.setSoTimeout(3000); // the answer comes within the 5 s tick, or not at all
                    InetAddress serverAddr = InetAddress.getByName(System.getProperty("locator.server.host", "203.0.113.10"));
                    if(serviceBound==true) {
                        udpPayload = bluetoothService.getPayload();
                    }
                    /**
                     * BUILD REQUEST TO SERVER WITH ALL DATA
                     */
                    byte[] _peakAngle = doubleToBytes(peakAngle);
                    // Position comes from the map overlay when the map was set up; otherwise the
                    // previous or 0.0 values are sent.
                    if(myLocationOverlay!=null) {
                        GeoPoint cp = new GeoPoint(myLocationOverlay.getMyLocation());
                        myLatitude=cp.getLatitude();
                        myLongitude=cp.getLongitude();
                    }
                    byte[] _myLatitude = doubleToBytes(myLatitude);
                    byte[] _myLongitude = doubleToBytes(myLongitude);
                    byte[] _currentLevel = doubleToBytes(currentLevel);
                    // Payload plus four 8-byte doubles: a 20-byte payload gives a 52-byte
                    // datagram.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[udpPayload.length + _peakAngle.length + _myLatitude.length + _myLongitude.length+_currentLevel.length]);
                    byteBuffer.put(udpPayload);
                    byteBuffer.put(_peakAngle);
                    byteBuffer.put(_myLatitude);
                    byteBuffer.put(_myLongitude);
                    byteBuffer.put(_currentLevel);
                    DatagramPacket out = new DatagramPacket(byteBuffer.array(), byteBuffer.array().length, serverAddr, 30300);
                    ds.send(out);
                    // 1000 bytes hold the largest reply this code parses: 1 count byte + 8 power
                    // bytes + 6 targets × 40 bytes = 249 bytes.
                    byte[] buffer = new byte[1000];
                    byte[] longBuf=new byte[8];
                    DatagramPacket message = new DatagramPacket(buffer, buffer.length);
                    // Blocks until a reply arrives or the 3 s timeout throws
                    // SocketTimeoutException, an IOException handled below.
                    ds.receive(message);
                    // buffer[0] is a signed byte, so 9 becomes 6, and a value of 0x80 or above
                    // reads as negative and becomes 0.
                    tracker.setCount(Math.max(0, Math.min(buffer[0], MAX_TARGETS)));
                    int i=0; int bufiter=1;
                    // Bytes 1..8 hold the target power; bufiter ends at 9, where the first target
                    // record starts.
                    while(i<8){ longBuf[i]=buffer[bufiter]; i++; bufiter++;}
                    tracker.setTargetPower(ByteBuffer.wrap(longBuf).getDouble());

                    // Target i occupies bytes 9 + 40·i through 48 + 40·i, read as five consecutive
                    // 8-byte fields.
                    for(i=0;i<tracker.getCount();i++) {
                        int j=0;
                        while(j<8){
                            longBuf[j]=buffer[bufiter];
                            bufiter++;
                            j++;
                        }
                        // The timestamp is stored in the tracker but not used for drawing.
                        long tst = ByteBuffer.wrap(longBuf).getLong();
                        tracker.setTimestamp(i,tst);
                        j=0;
                        while(j<8){
                            longBuf[j]=buffer[bufiter];
                            bufiter++;
                            j++;
                        }
                        double target_angle = ByteBuffer.wrap(longBuf).getDouble();
                        j=0;
                        while(j<8){
                            longBuf[j]=buffer[bufiter];
                            bufiter++;
                            j++;
                        }
                        double result_lat = ByteBuffer.wrap(longBuf).getDouble();
                        j=0;
                        while(j<8){
                            longBuf[j]=buffer[bufiter];
                            bufiter++;
                            j++;
                        }
                        double result_lon = ByteBuffer.wrap(longBuf).getDouble();
                        j=0;
                        while(j<8){
                            longBuf[j]=buffer[bufiter];
                            bufiter++;
                            j++;
                        }
                        double result_power = ByteBuffer.wrap(longBuf).getDouble();
                        // NaN power marks the target as unknown; updateTarget then keeps the
                        // previous distance and drawTargets outlines the circle in red.
                        if(Double.isNaN(result_power)){
                            tracker.updateTarget(result_lon,result_lat,(int)target_angle,tracker.distanceFromAttenuation(result_power),true,i);
                        }
                        else {
                            tracker.updateTarget(result_lon, result_lat, (int) target_angle, tracker.distanceFromAttenuation(result_power), false, i);
                        }
                        Log.d("FromUDPServer","From Server : lat:"+result_lat+" lon:"+result_lon+" Pow:"+result_power+" Az:"+target_angle);
                    }
                    // Only signals that a reply arrived; the text itself is used for nothing but
                    // the emptiness check.
                    serverResponse[0] = new String(buffer, 0, message.getLength());

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closed in every case, including a timeout, so each tick uses a fresh socket.
                    if (ds != null) {
                        ds.close();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (serverResponse[0].isEmpty()) return; // no answer: nothing new to draw
                        tracker.drawTargets();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * The theme is set before super.onCreate and the layout before any findViewById. The rest
     * wires the charts, the channel dialog, the map or GPS prompt, the sensor, the Bluetooth
     * check, the service connection and the buttons; the service itself is only started from the
     * connect button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        antennaLineChart = findViewById(R.id.AntennaLineChart);
        antennaLineChart.getDescription().setEnabled(false);
        // The 15 extra bottom offset leaves room for the legend drawn below the chart.
        antennaLineChart.setExtraOffsets(0f,0f,0f,15f);
        antennaLineChart.setDrawGridBackground(false);
        antennaLineChart.getAxisRight().setEnabled(false);
        antennaLineChart.setAutoScaleMinMaxEnabled(true);
        com.github.mikephil.charting.components.YAxis axisLeft = antennaLineChart.getAxisLeft();
        axisLeft.setTextColor(Color.BLACK); axisLeft.setDrawGridLines(true); axisLeft.setDrawAxisLine(true);
        axisLeft.setSpaceTop(15f); axisLeft.setSpaceBottom(15f);
        com.github.mikephil.charting.components.XAxis xAxis = antennaLineChart.getXAxis();
        xAxis.setDrawAxisLine(false);  xAxis.setDrawGridLines(false);
        com.github.mikephil.charting.components.Legend legend = antennaLineChart.getLegend();
        legend.setEnabled(true); legend.setTextColor(Color.BLACK); legend.setTextSize(12f);
        legend.setFormSize(12f); legend.setForm(com.github.mikephil.charting.components.Legend.LegendForm.SQUARE);
        legend.setXEntrySpace(15f); legend.setVerticalAlignment(com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.CENTER); legend.setOrientation(com.github.mikephil.charting.components.Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        // An empty LineData lets updateAntennaChart find data and create its four data sets on the
        // first reading.
        antennaLineChart.setData(new LineData());

        polarChart = findViewById(R.id.polar_chart);
        compassPointImage = findViewById(R.id.compassPointIV);
        clearMaxButton = findViewById(R.id.ClearMaxIB);
        bluetoothModeText = findViewById(R.id.bluetooth_modeIB);
        versionText = findViewById(R.id.FinderVersionInfoTV);
        speakerTypeText = findViewById(R.id.SpeakerTypeTV);
        geoText = findViewById(R.id.GeographicDataTV);
        levelImage = findViewById(R.id.LevelIV);
        batteryImage = findViewById(R.id.BatteryIV);
        mapCompassButton = findViewById(R.id.MapCompassSwIB);
        connectButton = findViewById(R.id.ConnectIB);
        arfcnLayout = findViewById(R.id.ToolbarARFCN_Layout);
        arfcnText = findViewById(R.id.ToolbarARFCN_TV);
        networkTypeText = findViewById(R.id.ToolbarNetworkType_TV);
        antennaFrontText = findViewById(R.id.AntennaFrontTV);
        antennaBackText = findViewById(R.id.AntennaBackTV);
        antennaLeftText = findViewById(R.id.AntennaLeftTV);
        antennaRightText = findViewById(R.id.AntennaRightTV);
        speakerButton = findViewById(R.id.SpeakerIB);
        compassImage = findViewById(R.id.compassIV);
        attModeButton = findViewById(R.id.AttModeIB);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mapCompassText = findViewById(R.id.MapCompassSwTV);
        bluetoothModeText.setVisibility(View.INVISIBLE);
        batteryImage.setVisibility(View.INVISIBLE);
        // Tapping the channel toolbar opens a dialog with a network spinner and a numeric channel
        // field; the spinner position is the network index that isChannelInvalid and
        // defaultChannel switch on.
        arfcnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Set Network & ARFCN");
                LinearLayout layout = new LinearLayout(MainActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(50, 40, 50, 10);
                final Spinner spinner = new Spinner(MainActivity.this);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                        MainActivity.this,
                        R.array.Network_Types,
                        android.R.layout.simple_spinner_item
                );adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter); layout.addView(spinner);
                final EditText arfcnInput = new EditText(MainActivity.this);
                arfcnInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                arfcnInput.setHint("ARFCN"); layout.addView(arfcnInput);
                builder.setView(layout);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int selectedNetworkIndex = spinner.getSelectedItemPosition();
                        String enteredArfcnStr = arfcnInput.getText().toString();
                        if (enteredArfcnStr.isEmpty()) {
                            enteredArfcnStr = defaultChannel(selectedNetworkIndex);
                        }
                        // The text is read through Double and cast to int for the range check,
                        // while the service later receives the text parsed again with
                        // Integer.parseInt.
                        int enteredArfcn = (int) Double.parseDouble(enteredArfcnStr);
                        // Example: network index 3 and channel 5 lie outside 128..251 and
                        // 512..885, so a toast appears and the text becomes "128".
                        if(isChannelInvalid(enteredArfcn,selectedNetworkIndex)){
                            Toast.makeText(getBaseContext(), "ERROR: Invalid Channel", Toast.LENGTH_LONG).show();
                            enteredArfcnStr=defaultChannel(selectedNetworkIndex);
                        }
                        // Without a bound service the choice is dropped and the toolbar label
                        // keeps its old value.
                        if(serviceBound==true) {
                            bluetoothService.setChannel(Integer.parseInt(enteredArfcnStr), selectedNetworkIndex);
                            showArfcnInfo(enteredArfcnStr, spinner.getSelectedItem().toString());
                        }
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();}
        });
        // Without GPS the prompt sends the user to settings; the answer returns to
        // onActivityResult with request code 2.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {initMap();} else {promptGpsSettings();}
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Rotation-vector events at game rate feed onSensorChanged, which drives the compass until
        // the device heading takes over.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),SensorManager.SENSOR_DELAY_GAME);
        // if there is no Bluetooth adapter on the device, display an error
        if(bluetoothAdapter ==null) {
            showErrorAndFinish("Error", "Device doesn't support Bluetooth");
        } else {
            // if Bluetooth is turned off, request to turn on; the answer comes to onActivityResult
            if(bluetoothAdapter.isEnabled()==false){Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);startActivityForResult(intent, 1);}
        }
        serviceIntent = new Intent(this, Locator_Bluetooth_Service.class);
        // bluetoothService is valid only after onServiceConnected and until the flag is cleared;
        // the binder is cast to the service's own LocalBinder.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {Log.d(logTag, "MainActivity onServiceConnected");bluetoothService=((Locator_Bluetooth_Service.LocalBinder)binder).getService();serviceBound = true;}
            @Override
            public void onServiceDisconnected(ComponentName name) {Log.d(logTag, "MainActivity onServiceDisconnected");serviceBound = false;}
        };
        // Added once to the shared intent, so the later startService and bindService calls both
        // carry the Messenger that routes the service's messages to messageHandler.
        serviceIntent.putExtra("MESSENGER",new Messenger(messageHandler));
        // 24 sections of 15 degrees each, and 32 rings matching the 0..32 level scale used
        // throughout.
        polarChart.setNbSections(24);
        polarChart.setNbCircles(32);
        // sectorValues must hold exactly 24 entries, because updateSector and the history
        // averaging write indexes 0..23 with set().
        for (int i = 0; i < 24; i++) {sectorValues.add(1f);}
        polarChart.setSectorValues(sectorValues, true);
        polarChart.setUseBezierCurve(true);
        polarChart.setCanChangeValue(false);polarChart.setDisplayTouchValue(true);
        polarChart.setPolarChartListener(new PolarChart.PolarChartListener() {@Override public void onValueChanged(int i, float v) {Log.d("PolarChart", "onValueChanged: " + i + " / " + v);}});
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setColor(Color.parseColor("#2196F3"));
        shapePaint.setStrokeWidth(5);
        polarChart.setShapePaint(shapePaint);
        // The first press marks connecting and starts the service; later presses open the
        // disconnect dialog. The button stays unclickable until the first connect message
        // re-enables it after 2 s, a pairing or connection failure does, or NO is chosen in the
        // dialog.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectButton.setClickable(false);
                connectButton.setImageResource(R.drawable.ic_connect);
                if(connecting==false){
                    versionText.setText("Connecting...");connecting = true;
                    Log.d(logTag,"StartService");
                    if(disconnecting==false){startService(serviceIntent);}
                }else{confirmDisconnect();}
            }
        });
        // Each press sends the mode named on the new label and advances speakerMode: TONE (1),
        // BEEP (0), VOICE+BEEP (2), then OFF (0 with the flag true).
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(serviceBound==true) {
                    switch(speakerMode){
                        case 1:bluetoothService.setSpeakerMode(1, false);speakerTypeText.setText("TONE");speakerMode=2;break;
                        case 2:bluetoothService.setSpeakerMode(0, false);speakerTypeText.setText("BEEP");speakerMode=3;break;
                        case 3:bluetoothService.setSpeakerMode(2, false);speakerTypeText.setText("VOICE+BEEP");speakerMode=0;break;
                        default:bluetoothService.setSpeakerMode(0, true);speakerTypeText.setText("OFF");speakerMode=1;
                    }
                }
            }
        });
        attModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoAttEnabled = !autoAttEnabled;
                if (autoAttEnabled) {attModeButton.setImageResource(R.drawable.att_auto);} else {attModeButton.setImageResource(R.drawable.att_manual);}
            }
        });
        // The label shows the view the next press switches to: MAP while the map is hidden,
        // COMPASS while it is shown.
        mapCompassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mapShown==false){mapShown=true;mapCompassText.setText("COMPASS");mapView.setVisibility(View.VISIBLE);mapCompassButton.setImageResource(R.drawable.ic_compass_botton);}
                else{mapShown=false;mapCompassText.setText("MAP");mapView.setVisibility(View.INVISIBLE);mapCompassButton.setImageResource(R.drawable.ic_map);}
            }
        });
        // Zeroes both the per-degree history and the 24 sectors; with antenna data the sectors
        // fill again from the next antenna message, otherwise from the next heading update.
        clearMaxButton.setOnClickListener(new View.OnClickListener() {// Clear Max
            @Override
            public void onClick(View v) {
                Arrays.fill(bearingHistory, 0);
                for (int i = 0; i < 24; i++) {sectorValues.set(i, 0f);}
                polarChart.setSectorValues(sectorValues, false);
                if (antennaLineChart.getData() != null) { antennaLineChart.clearValues(); }
            }
        });
    }
    /**
     * Request code 1 is the Bluetooth enable request from onCreate, code 2 the GPS settings screen
     * opened by promptGpsSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if(bluetoothAdapter.isEnabled() == false )
                showErrorAndFinish("Error", "You have not turned on bluetooth"); // if you have not turned on Bluetooth, we display an error
        }
        if (requestCode == 2) {
            /*
                    GPS initialization to provide location data (longitude and latitude)
                    to display the map also depends on this
            */
            // Start the map if the user has enabled GPS in the settings, else ask again
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                initMap();
            } else {
                promptGpsSettings();
            }
        }
    }
    /**
     * Flags 0 means the bind does not create the service; the connection comes up once the connect
     * button has started it, or on later starts while it still runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(serviceIntent, serviceConnection, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
        // onServiceDisconnected is not called for an explicit unbind, so the flag is cleared here
        // to keep later calls away from the released service.
        if (!serviceBound) return;
        serviceBound = false;
    }
    /**
     * Stops the service's running loop while still bound, then the service itself, and removes the
     * sensor, location and timer callbacks that would otherwise reach the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy(); Log.i(logTag, "onDestroy()");
        if (serviceBound==true) {bluetoothService.setRunning(false);}
        stopService(serviceIntent);
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(this);
        if (myLocationOverlay != null) myLocationOverlay.disableMyLocation();
        timer.cancel();
    }
    /**
     * Returns early when neither location permission is held; the request answer arrives in
     * onRequestPermissionsResult, which calls initMap again. GPS and network providers both report
     * to onLocationChanged at most every 3 s or 10 m.
     */
    public void initMap(){
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1); return;}
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, this);
        mapView = findViewById(R.id.OSM_MV);
        mapView.setUseDataConnection(true);
        mapView.setMultiTouchControls(true);
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.example.locator");
        mapView.getController().setZoom(14);
        myLocationOverlay = new org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay(new org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider(getBaseContext()), mapView);
        myLocationOverlay.enableMyLocation();
        myLocationOverlay.enableFollowLocation();
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.test);
        myLocationOverlay.setPersonIcon(bmp);
        myLocationOverlay.setPersonHotspot(bmp.getWidth() / 2.0F, bmp.getHeight() / 2.0F);
        // The location overlay has to stay at index 0 of the overlay list, because drawTargets
        // removes every overlay from index 1 on.
        mapView.getOverlays().add(myLocationOverlay);
    }
    /**
     * isNewMac true gives the not-activated text with only the MAC; false adds the expiry date.
     * The dialog can only be closed with OK, which stops the service loop and finishes the
     * activity. Nothing is shown once a disconnect has begun.
     */
    public void showLicenseDialog(String expDate, String MAC, boolean isNewMac){
        if(disconnecting==true){return;}
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        String dialogMessage;
        if(isNewMac==true){
            builder.setTitle("License not activated");
            dialogMessage="You mac:"+MAC+".";
        }else{
            builder.setTitle("License expired!");
            dialogMessage="You license has expired "+expDate+". You mac:"+MAC+".";
        }
        builder.setMessage(dialogMessage);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(serviceBound==true){bluetoothService.setRunning(false);}
                finish();
            }
        });
        builder.show();
    }
    /**
     * Rounds each coordinate to whole seconds, splits it into degrees, minutes and seconds, and
     * takes the hemisphere from the sign. Example: 48.8584 gives 175890 s, which is 48 degrees
     * with 3090 s left, or 51' 30", so 48°51'30"N; -33.5 gives 33°30'0"S because abs() removes the
     * sign before the letter is added.
     */
    public String formatCoordinates(double lat, double lng) {
        /**
         * d - degrees,
         * s - seconds
         * */
        int lat_total_s = (int) Math.round(lat * 3600);
        int lat_d = lat_total_s / 3600;
        int lat_s = Math.abs(lat_total_s % 3600);
        int lat_minute = lat_s / 60; lat_s %= 60;
        int lng_total_s = (int) Math.round(lng * 3600);
        int lng_d = lng_total_s / 3600;
        int lng_s = Math.abs(lng_total_s % 3600);
        int lng_minute = lng_s / 60; lng_s %= 60;
        String direction_lat = lat >= 0 ? "N" : "S";
        String direction_lng = lng >= 0 ? "E" : "W";
        return Math.abs(lat_d) + "°" + lat_minute + "'" + lat_s + "\"" + direction_lat + " " + Math.abs(lng_d) + "°" + lng_minute + "'" + lng_s + "\"" + direction_lng;
    }
    // Returns true when the channel lies outside every allowed range
    public boolean isChannelInvalid(int channel, int networkType) {
        // The table is chosen by whether the version label contains "UL"; the label shows the
        // finder version only after the first connect message. Ranges are inclusive, the network
        // index selects the case, and any index other than 1, 2 or 3 uses the default case.
        // Example: without "UL", network 2 and channel 1000 fall in 975..1023 and are valid, while
        // 900 matches no range and is invalid.
        boolean isUltrascanVersion = false;
        String version = versionText.getText().toString();
        if(version.contains("UL")==true){isUltrascanVersion=true;}
        if (isUltrascanVersion) {
            switch (networkType) {
                case 1:
                    if (channel >= 18000 && channel <= 20649) {
                        return false;
                    }
                    if (channel >= 20750 && channel <= 21799) {
                        return false;
                    }
                    if (channel >= 22150 && channel <= 22749) {
                        return false;
                    }
                    if (channel >= 23010 && channel <= 23179) {
                        return false;
                    }
                    if (channel >= 24150 && channel <= 24449) {
                        return false;
                    }
                    break;

                case 2:
                    if (channel >= 0 && channel <= 124) {
                        return false;
                    }
                    if (channel >= 975 && channel <= 1023) {
                        return false;
                    }
                    if (channel >= 512 && channel <= 885) {
                        return false;
                    }
                    break;
                case 3:
                    if (channel >= 128 && channel <= 251) {
                        return false;
                    }
                    if (channel >= 512 && channel <= 885) {
                        return false;
                    }
                    break;
                default:
                    if (channel >= 9612 && channel <= 9888) {
                        return false;
                    }
                    if (channel >= 9262 && channel <= 9538) {
                        return false;
                    }
                    if (channel >= 1312 && channel <= 1513) {
                        return false;
                    }
                    if (channel >= 4132 && channel <= 4233) {
                        return false;
                    }
                    if (channel >= 2712 && channel <= 2863) {
                        return false;
                    }
                    if (channel >= 2887 && channel <= 3163) {
                        return false;
                    }
                    // In this default case, these single channels are accepted in addition to the
                    // ranges above.
                    if (channel == 12 || channel == 37 || channel == 62 || channel == 87 || channel == 112 || channel == 137 || channel == 162 || channel == 187 || channel == 212 || channel == 237 || channel == 262 || channel == 287) {
                        return false;
                    }
                    if (channel == 1662 || channel == 1687 || channel == 1712 || channel == 1737 || channel == 1762 || channel == 1787 || channel == 1812 || channel == 1837 || channel == 1862 || channel == 782 || channel == 787 || channel == 807 || channel == 812 || channel == 837 || channel == 862) {
                        return false;
                    }
                    if (channel == 3187 || channel == 3212 || channel == 3237 || channel == 3262 || channel == 3287 || channel == 3312 || channel == 3337 || channel == 3362 || channel == 3387 || channel == 3412 || channel == 3437 || channel == 3462) {
                        return false;
                    }
                    break;
            }
        } else {
            switch (networkType) {
                case 1:
                    if (channel >= 38650 && channel <= 39649) {
                        return false;
                    }
                    if (channel >= 39650 && channel <= 41589) {
                        return false;
                    }
                    if (channel >= 0 && channel <= 2649) {
                        return false;
                    }
                    if (channel >= 2750 && channel <= 3799) {
                        return false;
                    }
                    if (channel >= 4150 && channel <= 4749) {
                        return false;
                    }
                    if (channel >= 5010 && channel <= 5179) {
                        return false;
                    }
                    if (channel >= 6150 && channel <= 6449) {
                        return false;
                    }
                    break;
                case 2:
                    if (channel >= 0 && channel <= 124) {
                        return false;
                    }
                    if (channel >= 975 && channel <= 1023) {
                        return false;
                    }
                    if (channel >= 512 && channel <= 885) {
                        return false;
                    }
                    break;
                case 3:
                    if (channel >= 128 && channel <= 251) {
                        return false;
                    }
                    if (channel >= 512 && channel <= 885) {
                        return false;
                    }
                    break;
                default:
                    if (channel >= 10562 && channel <= 10838) {
                        return false;
                    }
                    if (channel >= 9662 && channel <= 9938) {
                        return false;
                    }
                    if (channel >= 412 && channel <= 687) {
                        return false;
                    }
                    if (channel >= 1537 && channel <= 1738) {
                        return false;
                    }
                    if (channel >= 1887 && channel <= 2087) {
                        return false;
                    }
                    if (channel >= 2937 && channel <= 3088) {
                        return false;
                    }
                    if (channel >= 3112 && channel <= 3388) {
                        return false;
                    }
                    if (channel >= 3412 && channel <= 3687) {
                        return false;
                    }
                    if (channel >= 4357 && channel <= 4458) {
                        return false;
                    }
                    if (channel >= 1007 && channel <= 1087) {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }
    /**
     * Each default lies inside the matching non-UL table in isChannelInvalid, e.g. 128 in 128..251
     * for index 3 and 10562 as the lower end of the default case.
     */
    public String defaultChannel(int networkType) {
        switch (networkType) {
            case 1:
                return "0";
            case 2:
                return "0";
            case 3:
                return "128";
            default:
                return "10562";
        }
    }
    /**
     * True whenever any network is active, whether or not it reaches the internet;
     * LicenseCheckTask uses it to choose between the online and stored checks.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
    /**
     * The check does blocking network I/O, so it runs on its own thread; its results reach the UI
     * through runOnUiThread.
     */
    void checkLicense(final String macAddress) {
        LicenseCheckTask licenseCheckTask = new LicenseCheckTask(MainActivity.this, macAddress);
        Thread ThreadLicenseChecker = new Thread(licenseCheckTask);
        ThreadLicenseChecker.start();
    }
    /**
     * YES stops the service loop, stops the service and kills the process; NO restores the online
     * icon and makes the connect button clickable again.
     */
    public void confirmDisconnect(){
        if(disconnecting==true){return;}
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Disconnect?");
        builder.setMessage("Are you sure you want to disconnect?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(serviceBound==true) {
                    disconnecting=true;
                    bluetoothService.setRunning(false);
                }
                stopService(serviceIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
                finish();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                connectButton.setImageResource(R.drawable.ic_online);
                connectButton.setClickable(true);
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Cancel hides the map/compass switch, since the map is never initialised without GPS.
     */
    public void promptGpsSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("GPS settings");
        builder.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 2); // back from the settings in onActivityResult
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mapCompassButton.setVisibility(View.INVISIBLE);
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Created during field initialisation on the main thread, so it handles messages on the UI
     * thread and may touch views directly.
     */
    public Handler messageHandler = new MessageHandler();
    public class MessageHandler extends Handler {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the message type and arg2 its value; some types add extras in the
            // message's Bundle.
            int msgTypeCode = msg.arg1;
            // All codes except 5 (not connected) imply that the link is established
            if (msgTypeCode != 5) {
                connectButton.setImageResource(R.drawable.ic_online);

                arfcnLayout.setVisibility(View.VISIBLE);
                antennaLineChart.setVisibility(View.VISIBLE);
            }

            switch (msgTypeCode) {
                case 1: // Device connected
                    // Runs once per activity: re-enables the connect button after 2 s, shows the
                    // finder version with the address in dash form, and passes that same dashed
                    // address as the MAC for the license check, which compares it with the stored
                    // one offline.
                    if (!connectedNotified) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectButton.setImageResource(R.drawable.ic_online);
                                connectButton.setClickable(true);
                            }
                        }, 2000);
                        connectedNotified = true;
                        versionText.setText(
                                MainActivity.this.bluetoothService.getFinderVersion() + " " +
                                        MainActivity.this.bluetoothService.deviceAddress.replaceAll(":", "-")
                        );
                        MainActivity.this.checkLicense(bluetoothService.deviceAddress.replaceAll(":", "-"));
                    }
                    lastArg=msg.arg2;
                    break;
                // Redraws only when the value changed. Above 100 the charging icon is shown with
                // the value minus 100, e.g. 145 shows 45%; otherwise 20-point steps pick the icon,
                // and 0 or below shows the empty one.
                case 0: // Battery status update (int percentage)
                    int newLevel = msg.arg2;
                    if (batteryLevel != newLevel) {
                        batteryLevel = newLevel;
                        if (batteryLevel > 100) {
                            batteryImage.setImageResource(R.drawable.ic_battery_ch);
                            bluetoothModeText.setText((batteryLevel - 100) + "%");
                        } else {
                            if (batteryLevel >= 80) {
                                batteryImage.setImageResource(R.drawable.ic_battery5);
                            } else if (batteryLevel >= 60) {
                                batteryImage.setImageResource(R.drawable.ic_battery4);
                            } else if (batteryLevel >= 40) {
                                batteryImage.setImageResource(R.drawable.ic_battery3);
                            } else if (batteryLevel >= 20) {
                                batteryImage.setImageResource(R.drawable.ic_battery2);
                            } else if (batteryLevel > 0) {
                                batteryImage.setImageResource(R.drawable.ic_battery1);
                            } else {
                                batteryImage.setImageResource(R.drawable.ic_battery0);
                            }
                            bluetoothModeText.setText(Integer.toString(batteryLevel) + "%");
                        }
                        batteryImage.setVisibility(View.VISIBLE);
                        bluetoothModeText.setVisibility(View.VISIBLE);
                    }
                    break;
                // Readings come in front, right, back, left order. Each is mapped onto the 0..32
                // ring scale by (x + 120) / 166 × 32 with only the lower end clamped, so -120
                // gives 0, -54 gives about 12.7 and 46 gives 32. The four values land on sectors
                // 90 degrees apart, starting at the current heading.
                case 10: // Levels of the 4 antennas
                    Bundle data = msg.getData();
                    int[] antennas = data.getIntArray("ANTENNAS");
                    if (antennas != null) {
                        antennaDataReceived = true;
                        antennaFrontText.setText(String.valueOf(antennas[0]));
                        antennaRightText.setText(String.valueOf(antennas[1]));
                        antennaBackText.setText(String.valueOf(antennas[2]));
                        antennaLeftText.setText(String.valueOf(antennas[3]));

                        // With a locked orientation the device heading plus offset is used, else
                        // the phone's sensor heading.
                        float compassOffset = sensorHeading;
                        if (orientationLocked) {
                            compassOffset = (rawHeading + headingOffset) % 360;
                        }

                        updateAntennaChart(antennas[0], antennas[1], antennas[2], antennas[3]);

                        float v0 = Math.max(0, (antennas[0] + 120f) / 166f * 32f);
                        float v1 = Math.max(0, (antennas[1] + 120f) / 166f * 32f);
                        float v2 = Math.max(0, (antennas[2] + 120f) / 166f * 32f);
                        float v3 = Math.max(0, (antennas[3] + 120f) / 166f * 32f);

                        updateSector(compassOffset,        v0);
                        updateSector(compassOffset+90f,    v1);
                        updateSector(compassOffset+180f,   v2);
                        updateSector(compassOffset+270f,   v3);

                        // One chart update after all four sectors, since later updateSector calls
                        // may raise neighbours of earlier ones.
                        polarChart.setSectorValues(sectorValues, false);
                    }
                    break;
                // arg2 2 means not paired and resets connecting; arg2 1 only resets the icon; any
                // other value also resets the version label and connecting state.
                case 5: // Not connected
                    orientationLocked = false;
                    antennaDataReceived = false; // fall back to the phone sensors and the single level
                    arfcnLayout.setVisibility(View.INVISIBLE);
                    antennaLineChart.setVisibility(View.INVISIBLE);
                    switch (msg.arg2) {
                        case 2:
                            connectButton.setImageResource(R.drawable.ic_connect);
                            Toast.makeText(MainActivity.this.getBaseContext(), "Device not paired", Toast.LENGTH_LONG).show();
                            connecting = false;
                            connectButton.setClickable(true);
                            break;
                        case 1:
                            connectButton.setImageResource(R.drawable.ic_connect);
                            break;
                        default:
                            versionText.setText("Press connect to get finder version...");
                            Toast.makeText(MainActivity.this.getBaseContext(), "There is no connection to the device, check whether bluetooth is enabled on the device.", Toast.LENGTH_LONG).show();
                            connecting = false;
                            connectButton.setClickable(true);
                            connectButton.setImageResource(R.drawable.ic_connect);
                            break;
                    }
                    break;
                // The network index travels in the Bundle under RAT and the channel in arg2; an
                // index outside the Network_Types array shows Unknown.
                case 8: // ARFCN Update
                    int rat = msg.getData().getInt("RAT");
                    int arfcn = msg.arg2;
                    String currentNetwork = "";
                    String[] networkTypes = MainActivity.this.getResources().getStringArray(R.array.Network_Types);
                    if (rat >= 0 && rat < networkTypes.length) {
                        currentNetwork = networkTypes[rat];
                    } else {
                        currentNetwork = "Unknown";
                    }
                    showArfcnInfo(String.valueOf(arfcn), currentNetwork);
                    break;
                // arg2 packs the level in the low 16 bits, read as a signed short, and the antenna
                // number in the high 16. Example: 0x0002FFB0 gives antenna 2 and level -80, which
                // maps to 40 / 166 × 32 ≈ 7.7 and rounds to image 8.
                case 2: // Level
                    antennaDataReceived = false;
                    int packedLevel = msg.arg2;
                    short levelValue = (short)(packedLevel & 0xFFFF);
                    int antenna = (packedLevel >> 16) & 0xFFFF;
                    // Antenna numbers outside 1..4 leave the previous active antenna in place.
                    if (antenna > 0 && antenna <= 4) {
                        activeAntenna = antenna;
                    }
                    if (timerStarted==false){
                        timerStarted=true;
                        // First tick after 5 s, then every 5 s; timerStarted keeps this from
                        // running twice.
                        timer.schedule(timerTask, 5000, 5000);
                    }
                    messageCount++;
                    currentLevel=levelValue;

                    float lev=levelValue;
                    // Unlike the antenna case, both ends are clamped here, so the image switch
                    // below only ever sees 0..32.
                    float normalizedLevel = Math.max(0, Math.min(32, ((lev + 120f) / 166f * 32f)));
                    int roundedLevel = Math.round(normalizedLevel);

                    if (signalLevel != roundedLevel) {
                        signalLevel = roundedLevel;
                        switch (signalLevel) {
                            case 0: levelImage.setImageResource(R.drawable.ic_level0); break;
                            case 1: levelImage.setImageResource(R.drawable.ic_level1); break;
                            case 2: levelImage.setImageResource(R.drawable.ic_level2); break;
                            case 3: levelImage.setImageResource(R.drawable.ic_level3); break;
                            case 4: levelImage.setImageResource(R.drawable.ic_level4); break;
                            case 5: levelImage.setImageResource(R.drawable.ic_level5); break;
                            case 6: levelImage.setImageResource(R.drawable.ic_level6); break;
                            case 7: levelImage.setImageResource(R.drawable.ic_level7); break;
                            case 8: levelImage.setImageResource(R.drawable.ic_level8); break;
                            case 9: levelImage.setImageResource(R.drawable.ic_level9); break;
                            case 10: levelImage.setImageResource(R.drawable.ic_level10); break;
                            case 11: levelImage.setImageResource(R.drawable.ic_level11); break;
                            case 12: levelImage.setImageResource(R.drawable.ic_level12); break;
                            case 13: levelImage.setImageResource(R.drawable.ic_level13); break;
                            case 14: levelImage.setImageResource(R.drawable.ic_level14); break;
                            case 15: levelImage.setImageResource(R.drawable.ic_level15); break;
                            case 16: levelImage.setImageResource(R.drawable.ic_level16); break;
                            case 17: levelImage.setImageResource(R.drawable.ic_level17); break;
                            case 18: levelImage.setImageResource(R.drawable.ic_level18); break;
                            case 19: levelImage.setImageResource(R.drawable.ic_level19); break;
                            case 20: levelImage.setImageResource(R.drawable.ic_level20); break;
                            case 21: levelImage.setImageResource(R.drawable.ic_level21); break;
                            case 22: levelImage.setImageResource(R.drawable.ic_level22); break;
                            case 23: levelImage.setImageResource(R.drawable.ic_level23); break;
                            case 24: levelImage.setImageResource(R.drawable.ic_level24); break;
                            case 25: levelImage.setImageResource(R.drawable.ic_level25); break;
                            case 26: levelImage.setImageResource(R.drawable.ic_level26); break;
                            case 27: levelImage.setImageResource(R.drawable.ic_level27); break;
                            case 28: levelImage.setImageResource(R.drawable.ic_level28); break;
                            case 29: levelImage.setImageResource(R.drawable.ic_level29); break;
                            case 30: levelImage.setImageResource(R.drawable.ic_level30); break;
                            case 31: levelImage.setImageResource(R.drawable.ic_level31); break;
                            case 32: levelImage.setImageResource(R.drawable.ic_level32); break;
                        }
                    }
                    // Only the active antenna's line gets the level; the others are drawn at -120,
                    // which is 0 on the ring scale.
                    updateAntennaChart(
                            (activeAntenna == 1) ? lev : -120f,
                            (activeAntenna == 2) ? lev : -120f,
                            (activeAntenna == 3) ? lev : -120f,
                            (activeAntenna == 4) ? lev : -120f
                    );
                    break;
                // arg2 is negated and wrapped into 0..360, so 30 becomes 330. The first such
                // message sets the offset that aligns it with the phone heading: sensor 100 and
                // raw 330 give -230, wrapped to 130, and (330 + 130) % 360 = 100.
                case 9: // Heading (Azimuth)
                    float azimuth = -(float) msg.arg2;
                    azimuth = (azimuth % 360 + 360) % 360;
                    rawHeading = azimuth;

                    if (!orientationLocked) {
                        headingOffset = sensorHeading - rawHeading;
                        headingOffset = (headingOffset % 360 + 360) % 360;
                        orientationLocked = true;
                    }

                    // Later device headings reuse the stored offset, so the phone's heading no
                    // longer moves the display after locking.
                    float finalAzimuth = (rawHeading + headingOffset) % 360;
                    onHeadingChanged(finalAzimuth);
                    break;
            }
        }
    }

    /** Method to update the graph on 4 antennas */
    private void updateAntennaChart(float frontVal, float rightVal, float backVal, float leftVal) {
        // The four data sets are created together on the first call, in front, right, back, left
        // order, and always grow together, so the front set's entry count is the next x for all of
        // them. The view keeps the last 30 points in range.
        LineData data = antennaLineChart.getData();
        if (data == null) return;

        ILineDataSet setFront = data.getDataSetByIndex(0);
        ILineDataSet setRight = data.getDataSetByIndex(1);
        ILineDataSet setBack  = data.getDataSetByIndex(2);
        ILineDataSet setLeft  = data.getDataSetByIndex(3);

        // Creating 4 graphs at once
        if (setFront == null) {
            setFront = createAntennaDataSet("1", Color.RED); data.addDataSet(setFront);
            setRight = createAntennaDataSet("2", Color.GREEN); data.addDataSet(setRight);
            setBack  = createAntennaDataSet("3", Color.BLUE); data.addDataSet(setBack);
            setLeft  = createAntennaDataSet("4", Color.YELLOW); data.addDataSet(setLeft);
        }

        float currentX = setFront.getEntryCount();

        // Adding points
        data.addEntry(new Entry(currentX, frontVal), 0);
        data.addEntry(new Entry(currentX, rightVal), 1);
        data.addEntry(new Entry(currentX, backVal), 2);
        data.addEntry(new Entry(currentX, leftVal), 3);

        // Refresh the data and the chart
        data.notifyDataChanged();
        antennaLineChart.notifyDataSetChanged();
        antennaLineChart.setVisibleXRangeMaximum(30);
        antennaLineChart.moveViewToX(data.getEntryCount() - 30);
    }

    /** Helper method to create a graph */
    private LineDataSet createAntennaDataSet(String label, int color) {
        // Starts empty on the left axis and is drawn as a smooth cubic curve without point circles
        // or value labels.
        LineDataSet s = new LineDataSet(new ArrayList<>(), label);
        s.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);
        s.setColor(color);
        s.setLineWidth(2f);
        s.setDrawCircles(false);
        s.setDrawValues(false);
        s.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        return s;
    }

    /**
     * Helper method for showing critical errors and ending activity
     */
    private void showErrorAndFinish(String title, String message) {
        Toast.makeText(getBaseContext(), title + " - " + message, Toast.LENGTH_LONG).show();
        finish();
    }
    /** A helper method that smooths sensor values based on input values and previous values */
    private float[] lowPassFilter(float[] input, float[] prev, float alpha) {
        // Returns input itself when prev is null; otherwise each element moves part way toward the
        // input: alpha 0.5, previous 10 and input 20 give 15.
        float[] filtered = new float[input.length];
        if (prev == null) return input;
        for (int i = 0; i < input.length; i++) {
            filtered[i] = prev[i] + alpha * (input[i] - prev[i]);
        }
        return filtered;
    }
    /**
     * Unified diagram update method
     */
    private void updateSector(float azimuth, float rawLevel) {
        // The azimuth is wrapped into 0..360 and rounded to the nearest of the 24 sectors: 352
        // gives 23.47 and sector 23, while 353 gives 23.53, which rounds to 24 and wraps to sector
        // 0. The centre sector takes the level even if it is lower than before, while sectors one
        // and two away are only raised, to at least 75% and 35% of it.
        float normalized = ((azimuth % 360) + 360) % 360;
        int direction = Math.round(normalized / 15f) % 24;
        sectorValues.set(direction, rawLevel);

        int left1 = (direction - 1 + 24) % 24;
        int right1 = (direction + 1) % 24;
        int left2 = (direction - 2 + 24) % 24;
        int right2 = (direction + 2) % 24;

        sectorValues.set(left1,  Math.max(sectorValues.get(left1),  rawLevel * 0.75f));
        sectorValues.set(right1, Math.max(sectorValues.get(right1), rawLevel * 0.75f));
        sectorValues.set(left2,  Math.max(sectorValues.get(left2),  rawLevel * 0.35f));
        sectorValues.set(right2, Math.max(sectorValues.get(right2), rawLevel * 0.35f));
    }
    // Helper method — only rotations and sector learning
    private void onHeadingChanged(float azimuth) {
        // Rotate the map
        if (mapView != null) mapView.setMapOrientation(-azimuth);

        // Rounded to a whole degree here; the same value feeds the history index, the compass and
        // the needle.
        azimuth = Math.round(azimuth);

        if (!antennaDataReceived) {
            // Without per-antenna data the current signal level (0..32) is stored for this bearing
            if (!autoAttInProgress) {
                // 359.6 rounds to 360, so the index is clamped to 359 to stay inside the array.
                int idx = (int) azimuth;
                if (idx > 359) idx = 359;
                if (idx < 0) idx = 0;
                bearingHistory[idx] = signalLevel;
            }

            // Average the bearing history over 15-degree windows into the 24 sectors
            int windowSize = 15;

            int sectorIndex = 0;
            // Window i covers the 15 degrees from i - 7 to i + 7, wrapping around, so sector 0
            // uses 353..359 and 0..7. Integer division truncates: a sum of 100 gives 6.
            for (int i = 0; i < 360; i += windowSize) {
                int sum = 0;
                for (int j = 0; j < windowSize; j++) {
                    int idx = i - (windowSize / 2) + j;
                    if (idx < 0) idx += 360;
                    else if (idx >= 360) idx -= 360;

                    sum += bearingHistory[idx];
                }

                int avgValue = sum / windowSize;

                sectorValues.set(sectorIndex, (float) avgValue);
                sectorIndex++;
            }

            polarChart.setSectorValues(sectorValues, false);
            // Only the active antenna's label shows the rounded level; the other three show a
            // dash.
            String levelStr = String.valueOf(Math.round(currentLevel));
            antennaFrontText.setText(activeAntenna == 1 ? levelStr : "-");
            antennaRightText.setText(activeAntenna == 2 ? levelStr : "-");
            antennaBackText.setText(activeAntenna == 3 ? levelStr : "-");
            antennaLeftText.setText(activeAntenna == 4 ? levelStr : "-");
        }

        // === Animation ring  ===
        float rotation = -azimuth;
        // Each animation starts at the previous end angle and keeps its end state, so the ring
        // turns smoothly between updates.
        RotateAnimation compassAnim = new RotateAnimation(lastRotation, rotation,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        compassAnim.setDuration(210);
        compassAnim.setFillAfter(true);
        compassImage.startAnimation(compassAnim);
        lastRotation = rotation;

        // === Peak angle ===
        int peak = sectorValues.indexOf(Collections.max(sectorValues)) * 15;
        // indexOf returns the first maximum, so ties go to the lowest sector; the result, a
        // multiple of 15, is what requestDataFromServer sends.
        peakAngle = peak;

        // === Auto ATT ===
        if (autoAttEnabled && signalLevel > 30 && !autoAttInProgress) {
            // Auto attenuation starts when enabled and the level is above 30 of 32. After 1 s a
            // positive attenuation is reset to 0, otherwise, if above -80, it drops by 10; 3 s
            // later the level is reset and the flag cleared so another step may follow. Example:
            // -30 becomes -40.
            autoAttInProgress = true;
            Log.i(logTag, "Att auto, level=" + Collections.max(sectorValues));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (serviceBound) {
                        if (bluetoothService.getAttenuation() > 0) {
                            bluetoothService.setAttenuation(0, 0);
                        } else if (bluetoothService.getAttenuation() > -80) {
                            bluetoothService.setAttenuation(bluetoothService.getAttenuation() - 10, 0);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (autoAttInProgress) {
                                    signalLevel = 0;
                                    autoAttInProgress = false;
                                }
                            }
                        }, 3000);
                    }
                }
            }, 1000);
        }

        // === Needle animation towards the peak ===
        float needleRotation = rotation + peak;
        // The needle is the ring rotation plus the peak angle, so it points at the strongest
        // sector relative to the rotated ring.
        RotateAnimation animNeedle = new RotateAnimation(
                lastNeedleRotation, needleRotation,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f
        );
        animNeedle.setDuration(210);
        animNeedle.setFillAfter(true);
        compassPointImage.startAnimation(animNeedle);
        lastNeedleRotation = needleRotation;
        // The polar chart view turns by the same angle as the compass ring, keeping its sectors
        // aligned with the compass.
        polarChart.setRotation(lastRotation);
    }

    private void showArfcnInfo(String arfcn, String network) {
        if (arfcnText != null) arfcnText.setText("ARFCN: " + arfcn);
        if (networkTypeText != null) networkTypeText.setText(network);
    }
    /**
     * Only rotation-vector events are handled. The azimuth from the rotation matrix is converted
     * to 0..360 degrees and always kept in sensorHeading, which the antenna case and the lock
     * offset read; it drives onHeadingChanged only until the device heading locks the orientation.
     */
    @Override public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotationMatrix = new float[9];
            float[] orientation = new float[3];
            smoothedSensorValues = lowPassFilter(event.values, smoothedSensorValues, 0.5f);
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.getOrientation(rotationMatrix, orientation);
            sensorHeading = (float) ((Math.toDegrees(orientation[0]) + 360) % 360);
            if (!orientationLocked) onHeadingChanged(sensorHeading);
        }
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    /**
     * The first fix sets hasLocation, which the timer needs before it sends anything to the
     * server.
     */
    @Override public void onLocationChanged(Location location) {
        if (location != null) {
            String geographicData = formatCoordinates(location.getLatitude(), location.getLongitude());
            int precision = (int) location.getAccuracy();
            geoText.setText(geographicData + " Accuracy: " + precision + "m");
            hasLocation=true;
        }
    }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The map waits for the location permission: start it once granted, else hide the map/compass switch
        if (grantResults.length > 0 && mapView == null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // mapView being null means initMap has not finished, so a second grant cannot add a
            // second overlay.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {initMap();} else {mapCompassButton.setVisibility(View.INVISIBLE);}
        }
    }
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onResume() {
        super.onResume();
        // Request code 1 here leads to onRequestPermissionsResult, which starts the map when the
        // permission is granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1); return;}
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * Holds up to MAX_TARGETS server reports in parallel arrays by index: position, bearing,
     * distance, unknown-power flag and timestamp. requestDataFromServer fills it on the worker
     * thread and drawTargets reads it on the UI thread.
     */
    class TargetTracker {
        boolean[] unknownPower = new boolean[MAX_TARGETS]; GeoPoint[] targets = new GeoPoint[MAX_TARGETS]; GeoPoint target_geo_position = null;
        /**
         * count starts at 1 and target_power at 1, which gives 0 in the 10·log10 term of
         * distanceFromAttenuation.
         */
        int target_angle[] = new int[MAX_TARGETS]; int target_distance[] = new int[MAX_TARGETS]; long tst[] = new long[MAX_TARGETS]; int count = 1; double target_power = 1;
        // Searches the distance at which the Okumura-Hata path loss (large city) matches the attenuation
        public int distanceFromAttenuation(double attenuation){
            // With tx_height 1 every log10(tx_height) term is 0, leaving a model loss of about
            // 156.0 + 44.9·log10(d in km) at 1800.
            int frequency=1800;
            int tx_height=1;
            // measuredLoss is the target power in 10·log10 units minus the reported value; at 165
            // or above the search is skipped and 5000 returned.
            double measuredLoss = Math.log10(target_power) * 10 - attenuation;
            if(measuredLoss<165) {
                double mobileCorrection = Math.pow(Math.log10(11.75), 2) * 3.2 - 4.97;
                double distanceKm = 0;
                double hataLoss;
                // Searches in four passes: up in 10 km steps (coarser ones far out) until the
                // model exceeds the loss, back down by 1 km, up by 0.1 km, and down by 0.01 km,
                // each finer pass only when the distance is small enough. At 0 km log10 gives
                // negative infinity, so the model starts below any loss.
                do {
                    hataLoss = 69.55 + 26.16 * Math.log10(frequency) - 13.82 * Math.log10(tx_height) - mobileCorrection + (44.9 - 6.55 * Math.log10(tx_height)) * Math.log10(distanceKm);
                    if (hataLoss < measuredLoss) {
                        if (distanceKm < 1000) {
                            distanceKm = distanceKm + 10;
                        } else if (distanceKm < 1000000) {
                            distanceKm = distanceKm + 1000;
                        } else {
                            distanceKm = distanceKm +1000000;
                        }
                    }
                } while (hataLoss <= measuredLoss);
                if (distanceKm <= 1000) {
                    do {
                        hataLoss = 69.55 + 26.16 * Math.log10(frequency) - 13.82 * Math.log10(tx_height) - mobileCorrection + (44.9 - 6.55 * Math.log10(tx_height)) * Math.log10(distanceKm);
                        if (hataLoss > measuredLoss) {
                            distanceKm = distanceKm - 1;
                        }
                    } while (hataLoss >= measuredLoss);
                }
                if (distanceKm <= 100) {
                    do {
                        hataLoss = 69.55 + 26.16 * Math.log10(frequency) - 13.82 * Math.log10(tx_height) - mobileCorrection + (44.9 - 6.55 * Math.log10(tx_height)) * Math.log10(distanceKm);
                        if (hataLoss < measuredLoss) {
                            distanceKm = distanceKm + 0.1;
                        }
                    } while (hataLoss <= measuredLoss);
                }
                if (distanceKm <= 10) {
                    do {
                        hataLoss = 69.55 + 26.16 * Math.log10(frequency) - 13.82 * Math.log10(tx_height) - mobileCorrection + (44.9 - 6.55 * Math.log10(tx_height)) * Math.log10(distanceKm);
                        if (hataLoss > measuredLoss) {
                            distanceKm = distanceKm - 0.01;
                        }
                    } while (hataLoss >= measuredLoss);
                }
                // Example: a loss of 150 goes from 0 to 10 km, down to 0, up to 0.8, then down to
                // about 0.73 km, so about 730 m; results are clamped to 10..5000 m.
                double dist = distanceKm * 1000;
                if (dist > 5000) {
                    dist = 5000;
                }
                if (dist < 10) {
                    dist = 10;
                }
                Log.d("Distance calculator","Att:="+measuredLoss+" Target_power:="+Math.log10(target_power) * 10+" power:="+attenuation+" Dist:="+dist);
                return (int) dist;
            }
            return 5000;
        }
        /**
         * Intersects two great-circle paths, each given by a start point and a bearing, working on
         * a unit sphere in radians. Returns a copy of geo1 when the points are within 1e-6 rad,
         * and null when the sines of both angles are exactly 0 or the result is more than 3
         * degrees of latitude or longitude magnitude from geo1. Otherwise it returns a point
         * clamped to ±85 latitude and ±178 longitude.
         */
        GeoPoint intersect(GeoPoint geo1, double azimuth1, GeoPoint geo2, double azimuth2) {
            if (azimuth1 > 359.9) {azimuth1 = 359.9;} if (azimuth1 < 0) {azimuth1 = 0;} if (azimuth2 > 359.9) {azimuth2 = 359.9;} if (azimuth2 < 0) {azimuth2 = 0;}
            double lon1 = Math.toRadians(geo1.getLongitude());
            double lat1 = Math.toRadians(geo1.getLatitude());
            double lon2 = Math.toRadians(geo2.getLongitude());
            double lat2 = Math.toRadians(geo2.getLatitude());
            double bearing13 = Math.toRadians(azimuth1);
            double bearing23 = Math.toRadians(azimuth2);
            double dLon = (lon2 - lon1);
            double dLat = (lat2 - lat1);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            // Haversine angular distance between the two points.
            double distRad = 2 * Math.asin(Math.sqrt(a));
            Log.d("intersection", "Distance:= " + Math.abs(distRad));
            if (Math.abs(distRad) < 0.000001) {
                return new GeoPoint(geo1.getLatitude(), geo1.getLongitude());
            }
            double sinlat2=Math.sin(lat2);
            double sinlat1=Math.sin(lat1);
            double cosdistRad=Math.cos(distRad);
            double coslat1=Math.cos(lat1);
            double sindistRad = Math.sin(distRad);
            double coslat2=Math.cos(lat2);
            double cosBearing12 = (sinlat2-sinlat1*cosdistRad)/(sindistRad*coslat1);
            double cosBearing21 = (sinlat1-sinlat2*cosdistRad)/(sindistRad*coslat2);

            double acos1 = Math.acos(Math.min(Math.max(cosBearing12, -1), 1));
            double acos2 = Math.acos(Math.min(Math.max(cosBearing21, -1), 1));
            double crs1;

            // The sign of sin(dLon) decides which way round the course between the points runs,
            // giving crs1 at geo1 and crs2 at geo2.
            if (Math.sin(dLon) > 0) {
                crs1 = acos1;
            } else {
                crs1 = 2 * Math.PI - acos1;
            }
            double crs2;
            if (Math.sin(dLon) > 0) {
                crs2 = 2 * Math.PI - acos2;
            } else {
                crs2 = acos2;
            }
            double ang1 = (bearing13 - crs1);
            double ang2 = (crs2 - bearing23);
            if (Math.sin(ang1) == 0 && Math.sin(ang2) == 0) {
                Log.d("intersection", "infinite intersections");
                return null;
            }
            double ang3Cos = -Math.cos(ang1) * Math.cos(ang2) + Math.sin(ang1) * Math.sin(ang2) * Math.cos(distRad);
            double dist31 = Math.atan2(Math.sin(distRad) * Math.sin(ang1) * Math.sin(ang2), Math.cos(ang2) + Math.cos(ang1) * ang3Cos);
            double sinLat3 = Math.sin(lat1) * Math.cos(dist31) + Math.cos(lat1) * Math.sin(dist31) * Math.cos(bearing13);
            double lat3 = Math.asin(Math.min(Math.max(sinLat3, -1.0), 1.0));
            double lon3 = lon1 + Math.atan2(Math.sin(bearing13) * Math.sin(dist31) * Math.cos(lat1), Math.cos(dist31) - Math.sin(lat1) * Math.sin(lat3));
            lat2 = Math.toDegrees(lat3);
            lon2 = Math.toDegrees(lon3);
            if (Math.abs(Math.abs(lat2) - Math.abs(geo1.getLatitude())) > 3 || Math.abs(Math.abs(lon2) - Math.abs(geo1.getLongitude())) > 3) {
                return null;
            }
            if(lat2>85){
                lat2=85;
            }
            if(lat2<-85){
                lat2=-85;
            }
            if(lon2>178){
                lon2=178;
            }
            if(lon2<-178){
                lon2=-178;
            }
            Log.d("intersection", "lat:="+lat2+" lon:="+lon2);
            return new GeoPoint(lat2, lon2);
        }
        /**
         * Replaces everything above the location overlay with one circle per target, its radius
         * clamped to 10..5000 m and outlined red for unknown power. It then looks for the first
         * consecutive pair of targets whose bearings cross. target_geo_position is never reset, so
         * when no pair crosses, the last point found is drawn again.
         */
        public void drawTargets(){
            // subList(1, size).clear() removes every overlay but the first, the location overlay
            // added by initMap.
            mapView.getOverlays().subList(1, mapView.getOverlays().size()).clear();
            for(int i = 0; i< count; i++) {
                int d=target_distance[i];
                if(d<10){d=10;}
                if(d>5000){d=5000;}
                // pointsAsCircle takes the radius in metres, matching the metre distances from
                // distanceFromAttenuation.
                ArrayList<GeoPoint> circle = org.osmdroid.views.overlay.Polygon.pointsAsCircle(targets[i], d);
                org.osmdroid.views.overlay.Polygon distanceCircle = new org.osmdroid.views.overlay.Polygon(mapView);
                distanceCircle.setFillColor(0x15FF0080);
                if(unknownPower[i]){
                    distanceCircle.setStrokeColor(Color.RED);
                }
                distanceCircle.setPoints(circle);
                distanceCircle.setTitle("Distance:="+target_distance[i]+"m");
                mapView.getOverlays().add(distanceCircle);
                mapView.invalidate();
            }
            if(count>1){
                for(int idx = 0; idx < count -1; idx++) {
                    // Server angles are turned into bearings by 360 - angle, so 90 becomes 270.
                    GeoPoint inters = intersect(targets[idx],360-target_angle[idx], targets[idx+1],360-target_angle[idx+1]);
                    if(inters!=null){
                        target_geo_position=inters;
                        break;
                    }
                }
                // A red disc of 10 m radius marks the crossing point.
                if(target_geo_position!=null){
                    org.osmdroid.views.overlay.Polygon targetCircle = new org.osmdroid.views.overlay.Polygon(mapView);
                    targetCircle.setFillColor(Color.RED);
                    ArrayList<GeoPoint> circle = org.osmdroid.views.overlay.Polygon.pointsAsCircle(target_geo_position, 10.0);
                    targetCircle.setPoints(circle);
                    targetCircle.setTitle("Target");
                    mapView.getOverlays().add(targetCircle);
                    mapView.invalidate();
                }
            }
        }
        public int getCount() {return count;}
        public void setCount(int countValue) {count = countValue;}
        public void setTargetPower(double target_power_value) {target_power =target_power_value;}
        public void setTimestamp(int target,long tst_value) {tst[target] =tst_value;}
        /**
         * When power is unknown, the distance from the previous report at this index stays in
         * place.
         */
        public void updateTarget(Double lon,Double lat, int angle,int distance, boolean powerUnknown,int id){
            targets[id]=new GeoPoint(lat,lon);
            target_angle[id]=angle;
            if(powerUnknown==false) {
                target_distance[id] = distance;
            }
            unknownPower[id]=powerUnknown;
        }
    }
}
