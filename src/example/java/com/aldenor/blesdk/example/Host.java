package com.aldenor.blesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.aldenor.blesdk.service.BleScanService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.UUID;

/**
 * Stand-in for the Android host, played by Robolectric: it hands BleScanService's binder to
 * bindService, switches Bluetooth on, provides the accelerometer and the magnetometer, and plays
 * the radio and the sensors by feeding advertisements and readings through Robolectric's shadows.
 * Build it before BleScan, which looks its sensors up when it is built.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built and created here, then bound only when BleScan calls bindService.
     */
    public final ServiceController<BleScanService> service = Robolectric.buildService(BleScanService.class).create();
    public final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    public final SensorManager sensors = app.getSystemService(SensorManager.class);

    public Host() {
        // Makes bindService for BleScanService connect with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleScanService.class), service.get().onBind(null));
        // Tests that need Bluetooth off disable it again before start.
        adapter.enable();
        // BleScan looks both sensors up when it is built, and sense finds them with
        // getDefaultSensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data with uuid, major, minor, tx power. */
    public static byte[] iBeacon(String uuid, int major, int minor) {
        UUID u = UUID.fromString(uuid);
        // The sixteen zeros hold the place of the UUID, filled in by the loop below. Major and
        // minor are written high byte first, e.g. minor 12 gives 0x00, 0x0C.
        byte[] b = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                (byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, (byte) 0xC5};
        for (int i = 0; i < 8; i++) {
            // Big-endian: i = 0 shifts by 56 and takes the top byte. The most significant half
            // fills offsets 9 to 16, and the least significant half fills offsets 17 to 24.
            b[9 + i] = (byte) (u.getMostSignificantBits() >>> (56 - 8 * i));
            b[17 + i] = (byte) (u.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        return b;
    }

    /** The radio hears an advertisement from the device with this address. */
    public void advertise(String address, byte[] record, int rssi) {
        // The last argument is the timestamp in nanoseconds, left at 0.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
        // Goes to every callback the scanner has registered. Before startScan there are none, so
        // the advertisement is lost.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Broadcasts sent in answer are posted to the main looper, so without idling them heard
        // stays empty.
        idle();
    }

    /** A reading of one of the two sensors, as its listeners receive it. */
    public void sense(int type, float... values) {
        // Listeners get the event at once, so no idle is needed before reading the compass fields.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
    }

    /** Runs what was posted to the main thread: the service connection and the broadcasts. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system destroys the service once nothing is bound to it. */
    public void destroy() {
        // Runs onDestroy, which stops the LE scan and reports onScanServiceDestroyed.
        service.destroy();
        idle();
    }
}
