/*
 * Drives BLE scanning for a site. The constructor stores three JSON strings (zones, beacons,
 * triggers) and a timeout. startScan checks the Bluetooth permissions, parses those strings with
 * Gson into model lists and three maps from beacon id to scan objects, then binds BleScanService.
 * When the binding connects, the timeout and parsed data are pushed into the service before its
 * own startScan runs, and the service callbacks are relayed to the caller. Accelerometer and
 * magnetometer readings are combined into a compass heading and a level flag held in static
 * fields. stopScan unbinds and detaches the sensors, and it also runs when Bluetooth turns off.
 */
package com.aldenor.blesdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.aldenor.blesdk.model.BadgageTrigger;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.PortailTrigger;
import com.aldenor.blesdk.model.SousZoneTrigger;
import com.aldenor.blesdk.model.Triggers;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanBadgage;
import com.aldenor.blesdk.model.scan.ScanPortail;
import com.aldenor.blesdk.model.scan.ScanSousZone;
import com.aldenor.blesdk.service.BleScanService;
import com.aldenor.blesdk.service.BleScanServiceCallBack;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * Description : the BLE SDK controller allows to :
 *               start / stop scan BLE devices
 *               be alerted on different triggers with a callback and a broadcast receiver
 *               read the device compass orientation
 */
public class BleScan implements SensorEventListener{

    /**
     * Define all the type of trigger that can be detected by the SDK
     */
    public enum ACTION {
        AREA_CHANGE, ENTERING_SUBAREA, LEAVING_SUBAREA, BADGING_DEVICE,
        DEBADGING_DEVICE, SITE_EXIT, SITE_ENTER
    }

    /* Private value : */

    private String TRIGGERS = null; // JSON list of triggers for the site
    /**
     * Raw JSON is kept unparsed until initConfigurationTriggering runs, which happens on each
     * startScan call.
     */
    private String BEACONS = null; // JSON list of beacons for the site
    private String ZONES = null; // JSON list of zones for the site

    private static String TAG = "BLeScan"; // for Log

    /* Private context : */

    private Context mContext; // Android context
    public static String BROADCAST_ACTION_FILTER = "LeScanService"; // broadcast action
    public static String INTENT_EXTRA_TRIGGER_ACTION = "INTENT_EXTRA_TRIGGER_ACTION"; // Intent / Broadcast trigged informations
    public static String INTENT_EXTRA_TRIGGER_ID = "INTENT_EXTRA_TRIGGER_ID"; // Intent / Broadcast trigged informations
    public static String INTENT_EXTRA_BEACON_ID = "INTENT_EXTRA_BEACON_ID"; // Intent / Broadcast trigged informations
    public static String INTENT_EXTRA_BEACON_UUID = "INTENT_EXTRA_BEACON_UUID"; // Intent / Broadcast trigged informations
    public static String INTENT_EXTRA_BEACON_RSSI = "INTENT_EXTRA_BEACON_RSSI"; // Intent / Broadcast trigged informations
    public static String INTENT_EXTRA_BEACON_MAJOR = "INTENT_EXTRA_BEACON_MAJOR"; // Intent / Broadcast trigged informations
    public static String INTENT_EXTRA_BEACON_MINOR = "INTENT_EXTRA_BEACON_MINOR"; // Intent / Broadcast trigged informations
    public static String INTENT_EXTRA_BEACON_ADDRESS = "INTENT_EXTRA_BEACON_ADDRESS"; // Intent / Broadcast trigged informations
    public static String INTENT_EXTRA_DEBUG_MESSAGE = "INTENT_EXTRA_DEBUG_MESSAGE";
    /**
     * Replaced wholesale by the Gson result during parsing; Gson returns null for a null JSON
     * string, so this list and mBeacons can be null after a startScan.
     */
    private List<Zone> mZones = new ArrayList<>(); // list of zones to use for trigger events
    private List<Beacon> mBeacons; // list of beacons to use for trigger events
    /**
     * Kept here as well as in the service, because the service does not exist until the binding
     * connects and must be given the value in onServiceConnected.
     */
    private int timeoutBleScannedRecently;
    /**
     * Keyed by beacon id and filled by initConfigurationTriggering. The maps are not cleared
     * between parses, so a later put for the same id replaces the earlier value.
     */
    private HashMap<String, ScanBadgage> mMappingBeaconBadgages = new HashMap<>(); // use for mapping badging device action
    private HashMap<String, ScanPortail> mMappingBeaconPortails = new HashMap<>(); // use for mapping site in/out action (= portail)
    private HashMap<String, ScanSousZone> mMappingBeaconSousZones = new HashMap<>(); // use for mapping sub-area enter/leave action
    /**
     * Null until onServiceConnected, and set back to null by stopScan and onServiceDisconnected;
     * the forwarding methods test it before each use.
     */
    private BleScanService bleScanService;
    private BleScanServiceCallBack mCallBack; // external callback in scan activity to notice errors / state for example
    // Boussole
    public static boolean isHorizontal = false;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer ;
    private Sensor mMagnetometer ;
    /**
     * Latest raw readings from each sensor; the paired flags keep the heading from being computed
     * until both sensors have reported at least once.
     */
    private float[] mLastAccelerometer = new float[3] ;
    private float[] mLastMagnetometer = new float[3] ;
    private boolean mLastAccelerometerSet = false ;
    private boolean mLastMagnetometerSet = false ;
    /**
     * A 3x3 rotation matrix stored as 9 floats, and the orientation triple of azimuth, pitch and
     * roll in radians.
     */
    private float[] mR = new float[9] ;
    private float[] mOrientation = new float[3] ;
    /**
     * Holds the negated heading in degrees, so it ranges over (-360, 0]; it is also static and
     * shared.
     */
    public static float mCurrentDegree = 0 ;

    /**
     * Stops the scan when bluetooth is switched off
     */
    private final BroadcastReceiver receiverBluetooth = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing, the default ERROR falls through to the default branch
                // and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "BluetoothAdapter.STATE_OFF");
                        // Only the OFF state stops the scan; turning Bluetooth back on does not
                        // restart it.
                        stopScan();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Only stores the inputs and looks up the sensors; no JSON is parsed here, so a bad string
     * surfaces later as an error callback from startScan. getDefaultSensor returns null on a
     * device without that sensor.
     */
    public BleScan(Context context, String zones, String triggers, String beacons, int timeoutBleScannedRecently) {
        mContext = context;
        ZONES = zones;
        TRIGGERS = triggers;
        BEACONS = beacons;
        this.timeoutBleScannedRecently = timeoutBleScannedRecently;
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE) ;
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ;
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) ;

        try {

            // Registration failures are printed and swallowed, so construction still succeeds
            // without the Bluetooth-off listener.
            context.registerReceiver(receiverBluetooth, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Steps run in order: remember the callback, check the permissions, parse the topology, then
     * register the sensors and bind. Each failure is reported through onErrorStartScan, and
     * nothing is registered or bound after a failure.
     */
    public void startScan(BleScanServiceCallBack callBack) {

        mCallBack = callBack;

        // Manifest permission check
        final PackageManager pm = mContext.getPackageManager();
        // Checks whether the package has been granted each permission; both must come back
        // PERMISSION_GRANTED to continue.
        final int hasPermBle = pm.checkPermission(Manifest.permission.BLUETOOTH, mContext.getPackageName());
        final int hasPermBleAmin = pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, mContext.getPackageName());

        if (hasPermBle == PackageManager.PERMISSION_GRANTED && hasPermBleAmin == PackageManager.PERMISSION_GRANTED) {

            if(initConfigurationTriggering()) {

                // Sensors are attached only after parsing succeeds, so a failed start leaves no
                // listener running.
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL) ;
                mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL) ;
                Intent intent = new Intent(mContext, BleScanService.class);
                // BIND_AUTO_CREATE creates the service if needed. The bound instance arrives later
                // and asynchronously in myConnection, so bleScanService is still null when this
                // method returns.
                mContext.bindService(intent, myConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else if (mCallBack != null) {

                callBack.onErrorStartScan("Error during parsing topology config file");

            }

        } else if (mCallBack != null) {

            callBack.onErrorStartScan("Error BLUETOOTH and BLUETOOTH_ADMIN permissions required");

        }


    }
    /**
     * unbindService throws when nothing is bound, for example after a failed start or a second
     * stop. The exception is printed, and the remaining lines of the try block are then skipped.
     */
    public void stopScan() {
        try {
            mContext.unbindService(myConnection);
            // Cleared here because an explicit unbind does not trigger onServiceDisconnected.
            bleScanService = null;
            mSensorManager.unregisterListener(this, mAccelerometer) ;
            mSensorManager.unregisterListener(this, mMagnetometer) ;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
    /**
     * Each event refreshes one cached reading; the heading is then recomputed from both. Example:
     * an azimuth of -pi/2 rad gives -90 + 360 = 270, 270 % 360 = 270, so mCurrentDegree becomes
     * -270. An azimuth of pi/2 gives 450 % 360 = 90, so it becomes -90.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        if (sensorEvent.sensor == mAccelerometer) {
            System.arraycopy(sensorEvent.values, 0, mLastAccelerometer, 0, sensorEvent.values.length);
            mLastAccelerometerSet = true;
        } else if (sensorEvent.sensor == mMagnetometer) {
            System.arraycopy(sensorEvent.values, 0, mLastMagnetometer, 0, sensorEvent.values.length);
            mLastMagnetometerSet = true;
        }
        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            // No inclination matrix is needed, so null is passed for it.
            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(mR, mOrientation);
            float azimuthInRadians = mOrientation[0];
            // Adding 360 before the modulo maps the range (-180, 180] onto [0, 360).
            float azimuthInDegress = (float)(Math.toDegrees(azimuthInRadians)+360)%360;
            mCurrentDegree = -azimuthInDegress ;

            // Pitch is in radians, so the level test accepts tilts under about 57 degrees. For
            // example, a pitch of -0.5 gives 0.5 < 1.0, so isHorizontal is true.
            float absPitch = Math.abs(mOrientation[1]) ;
            if (absPitch < 1.0f) isHorizontal = true ;
            else isHorizontal = false ;

        }
    }
    /**
     * Applies the value immediately when a service is bound, and also stores it so that a later
     * connection receives it.
     */
    public void setTimeoutBleScannedRecently(int timeoutBleScannedRecently){
        if(bleScanService != null){
            bleScanService.setTimeoutBleScannedRecently(timeoutBleScannedRecently);
        }
        this.timeoutBleScannedRecently = timeoutBleScannedRecently;
    }

    /**
     * On connection, hands the parsed topology to the scan service and starts scanning
     */

    private ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            Log.d(TAG, "service ble connected");
            // The cast requires the binder to be BleScanService.ServiceBinder; any other binder
            // would throw ClassCastException here.
            bleScanService = ((BleScanService.ServiceBinder) binder)
                    .getService();
            // Timeout and data are set before startScan so that the service has its configuration
            // when scanning begins.
            bleScanService.setTimeoutBleScannedRecently(timeoutBleScannedRecently);
            bleScanService.setData(mZones,mBeacons,mMappingBeaconBadgages,mMappingBeaconPortails,mMappingBeaconSousZones);

            bleScanService.startScan(new BleScanServiceCallBack() {

                @Override
                public void onSuccessStartScan() {
                    if (mCallBack != null) {

                        mCallBack.onSuccessStartScan();

                    }
                }

                @Override
                public void onErrorStartScan(String error) {

                    // On a start error, the service is unbound and the sensors are detached before
                    // the caller is told.
                    stopScan();

                    if (mCallBack != null) {

                        mCallBack.onErrorStartScan(error);

                    }

                }

                @Override
                public void onScanServiceDestroyed() {

                    if (mCallBack != null) {

                        mCallBack.onScanServiceDestroyed();

                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "service ble disconnected");
            // Reached only when the connection is lost, such as when the service process dies, not
            // on unbind.
            bleScanService = null;

        }
    };

    /**
     * Parses zones, beacons and triggers and maps each beacon id to its trigger
     *
     * @return true once the topology has been parsed, false when one of the JSON strings can't be
     *         parsed
     */
    private boolean initConfigurationTriggering() {

        // Returns false only when Gson throws JsonParseException. A null JSON string yields null
        // without throwing, so null triggers skip all mapping and the method still returns true.
        Triggers triggers;
        try {
            // parse the site topology config file
            mZones = new Gson().fromJson(ZONES, new TypeToken<ArrayList<Zone>>(){}.getType());
            mBeacons = new Gson().fromJson(BEACONS, new TypeToken<ArrayList<Beacon>>(){}.getType());

            triggers = new Gson().fromJson(TRIGGERS, Triggers.class);
        } catch (JsonParseException e) {
            return false;
        }

        if (triggers != null) {

            if (triggers.getBadgages() != null) {

                // A badging trigger is mapped under its single config beacon id, and only when
                // that config is present.
                for (BadgageTrigger badgage : triggers.getBadgages()) {

                    if (badgage.getConfigBeacon() != null) {

                        // Each scan object receives mBeacons, which may be null if BEACONS was
                        // null.
                        ScanBadgage b = new ScanBadgage(badgage, mBeacons);

                        mMappingBeaconBadgages.put(badgage.getConfigBeacon().getIdBeacon(), b);

                    }

                }

            }

            if (triggers.getPortails() != null) {

                for (PortailTrigger portail : triggers.getPortails()) {

                    if (portail.getConfigBeacons() != null) {

                        // One ScanPortail instance is shared by all of its beacon ids. For
                        // example, configs with ids b1 and b2 give two keys that point to the same
                        // object.
                        ScanPortail p = new ScanPortail(portail, mBeacons);

                        for (BeaconConfig configBeacon : portail.getConfigBeacons()) {

                            mMappingBeaconPortails.put(configBeacon.getIdBeacon(), p);

                        }

                    }

                }

            }

            if (triggers.getSousZones() != null) {

                for (SousZoneTrigger sousZone : triggers.getSousZones()) {

                    if (sousZone.getConfigBeacons() != null) {

                        // As with the portals, one ScanSousZone is created per trigger and
                        // registered under each of its beacon ids.
                        ScanSousZone sz = new ScanSousZone(sousZone, mBeacons);

                        for (BeaconConfig configBeacon : sousZone.getConfigBeacons()) {

                            mMappingBeaconSousZones.put(configBeacon.getIdBeacon(), sz);

                        }

                    }
                }

            }

        }

        // Also reached when the triggers or all of their lists are absent, which leaves the three
        // maps unchanged.
        return true;

    }

    /**
     * Forwards to the bound service, so the answer reflects the service's own timeout tracking.
     */
    public boolean isBleScannedRecently(){
        if(bleScanService != null){
            return bleScanService.isBleScannedRecently();
        }else{
            // Reports false whenever no service is bound, including before the first connection
            // and after a stop or a disconnect.
            return false;
        }
    }
}
