/*
 * Drives BleScan through a Robolectric host the way an app would, then checks what the host
 * records: binding and unbinding, the LE scan callbacks on the adapter, the sensor listeners, the
 * callback calls and the broadcasts heard. Each test starts from a fresh host built by Site, and
 * the service is destroyed after it.
 */
package com.aldenor.blesdk;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.Sensor;

import org.junit.Test;

/** The jobs of BleScan as an app uses them, and the errors that a start can meet. */
public class BleScanTest extends Site {

    @Test
    public void startScanBindsTheServiceAndStartsAnLeScan() {
        start();
        assertEquals(asList("onSuccessStartScan"), calls);
        // One registered callback shows that the bound service has started an LE scan on the
        // adapter.
        assertEquals(1, shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        // BleScan itself is the sensor listener, registered when the scan starts.
        assertTrue(shadowOf(host.sensors).hasListener(bleScan));
    }

    @Test
    public void stopScanUnbindsAndTheDestroyedServiceStopsTheLeScan() {
        start();
        bleScan.stopScan();
        // stopScan unbinds at once, yet the LE scan keeps its callback until the service itself is
        // destroyed below.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        assertFalse(shadowOf(host.sensors).hasListener(bleScan));
        host.destroy();
        assertTrue(shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(asList("onSuccessStartScan", "onScanServiceDestroyed"), calls);
    }

    @Test
    public void bluetoothSwitchedOffStopsTheScan() {
        start();
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        host.idle();
        // Bluetooth turning off is not yet enough: the connection stays bound until the state
        // reaches STATE_OFF.
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().isEmpty());
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.idle();
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void aSightingIsBroadcastWithTheBeaconsIds() {
        start();
        see(1, -60);
        // This first beacon of the site also brings a SITE_ENTER broadcast, and the sighting is
        // the second broadcast heard.
        Intent sighting = heard.get(1);
        assertEquals("B1", sighting.getStringExtra(BleScan.INTENT_EXTRA_BEACON_ID));
        assertEquals(UUID.toUpperCase(), sighting.getStringExtra(BleScan.INTENT_EXTRA_BEACON_UUID));
        assertEquals(-60, sighting.getIntExtra(BleScan.INTENT_EXTRA_BEACON_RSSI, 0));
        assertEquals(1, sighting.getIntExtra(BleScan.INTENT_EXTRA_BEACON_MAJOR, 0));
        assertEquals(1, sighting.getIntExtra(BleScan.INTENT_EXTRA_BEACON_MINOR, 0));
        // see gives beacon Bn the address ending in 10 + n, here 11 for B1.
        assertEquals("00:11:22:33:44:11", sighting.getStringExtra(BleScan.INTENT_EXTRA_BEACON_ADDRESS));
        assertTrue(sighting.getStringExtra(BleScan.INTENT_EXTRA_DEBUG_MESSAGE).startsWith("B1 | -60 | "));
        assertEquals(host.app.getPackageName(), sighting.getPackage());
    }

    @Test
    public void weakAndNonIBeaconAdvertisementsAreIgnoredAndAnUnlistedBeaconIsNamedByItsIds() {
        start();
        // At -90 the sighting of the listed B1 is dropped, while B42 at -89 is reported below, so
        // the cut lies between these two readings.
        see(1, -90);
        byte[] eddystone = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, 0x0C, 0x16, (byte) 0xAA,
                (byte) 0xFE, 0x10, 0x00, 0x03, 'a', 'l', 'd', 'e', 'n', 'o', 'r'};
        // An advertisement that is not an iBeacon is ignored even at -50.
        host.advertise("00:11:22:33:44:55", eddystone, -50);
        assertEquals(emptyList(), heard);

        see(42, -89);
        // B42 is not among the twelve beacons of Site.beacons, so its id is built as
        // uuid-major-minor, here with major 1 and minor 42.
        assertEquals(UUID.toUpperCase() + "-1-42", heard.get(1).getStringExtra(BleScan.INTENT_EXTRA_BEACON_ID));
        assertEquals(asList("SITE_ENTER null"), triggers());
        // It enters the site, yet isBleScannedRecently stays false.
        assertFalse(bleScan.isBleScannedRecently());
    }

    @Test
    public void theSiteIsEnteredAtTheFirstBeaconAndLeftOnceNoneIsSeenInTheTimeout() throws InterruptedException {
        start();
        see(1, -60);
        assertEquals(asList("SITE_ENTER null"), triggers());
        assertTrue(bleScan.isBleScannedRecently());

        // A 300 ms timeout lets the 400 ms sleep outlast it.
        bleScan.setTimeoutBleScannedRecently(300);
        Thread.sleep(400);
        assertFalse(bleScan.isBleScannedRecently());
        // the watcher checks every 10 s
        for (int i = 0; i < 130 && heard.isEmpty(); i++) {
            // Polls for up to 130 × 100 ms, so 13 s in all, and idles the main looper so that the
            // exit broadcast is delivered. It stops at the first broadcast heard.
            Thread.sleep(100);
            host.idle();
        }
        assertEquals(asList("SITE_EXIT null"), triggers());
    }

    @Test
    public void theCompassGivesTheNegatedHeadingAndWhetherTheDeviceLiesFlat() {
        start();
        host.sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        host.sense(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -40f);
        // Flat with this field, the heading comes back as 270 degrees negated, within 0.01.
        assertEquals(-270f, BleScan.mCurrentDegree, 0.01f);
        assertTrue(BleScan.isHorizontal);
        // With gravity mostly along y the device stands upright, which clears isHorizontal.
        host.sense(Sensor.TYPE_ACCELEROMETER, 0f, 9.81f, 0.5f);
        assertFalse(BleScan.isHorizontal);
    }

    @Test
    public void startScanReportsItsErrors() {
        // Truncated triggers JSON and truncated zones JSON each fail with the same parsing
        // message, and neither leaves a bound connection.
        start(ZONES, "{'portails':[{", beacons());
        start("[{", TRIGGERS, beacons());
        assertEquals(asList("onErrorStartScan Error during parsing topology config file",
                "onErrorStartScan Error during parsing topology config file"), calls);
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());

        calls.clear();
        // An empty requestedPermissions array makes the package declare no permission at all.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .requestedPermissions = new String[0];
        start();
        assertEquals(asList("onErrorStartScan Error BLUETOOTH and BLUETOOTH_ADMIN permissions required"), calls);
    }

    @Test
    public void aDisabledBluetoothIsReportedAndStopsTheScan() {
        // With the adapter off, the start is reported as an error and the scan is stopped: the
        // connection is unbound and the sensor listener removed.
        host.adapter.disable();
        start();
        assertEquals(asList("onErrorStartScan Bluetooth device is disabled."), calls);
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        assertFalse(shadowOf(host.sensors).hasListener(bleScan));
    }
}
