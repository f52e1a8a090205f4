package com.aldenor.blesdk.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.service.BleScanServiceCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK as an app uses it, on a small site: the hall, entered through a portal, holds the desk
 * (a sub-zone with its own beacon) and the gate (a sub-zone with a badge reader). Robolectric plays
 * the host, the radio and the sensors (see Host). Run it with: mvn test -Dtest=BleScanExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleScanExample {
    /**
     * All three beacons share this UUID and major 1, so only the minor tells them apart. walk
     * builds each advertisement from the minor alone.
     */
    static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /**
     * HALL lists its sub-zones, and each sub-zone names HALL in id_parent, so both directions are
     * given.
     */
    static final String ZONES = "[{'id':'HALL','subzones':['DESK','GATE']},"
            + "{'id':'DESK','id_parent':'HALL'},{'id':'GATE','id_parent':'HALL'}]";
    static final String BEACONS = "[{'id':'B-ENTRANCE','uuid':'" + UUID + "','major':1,'minor':1},"
            + "{'id':'B-DESK','uuid':'" + UUID + "','major':1,'minor':2},"
            + "{'id':'B-GATE','uuid':'" + UUID + "','major':1,'minor':3}]";
    /**
     * Every config asks for two readings in a row (rssi_in_count and rssi_out_count are 2), so
     * each step of the walk below sends at least two.
     */
    static final String TRIGGERS = "{'portails':[{'id':'P-ENTRANCE','id_zone':'HALL','sortie':false,"
            + "'nb_min_beacon_consider_in_range':1,'nb_min_beacon_consider_out_of_range':1,"
            + "'balise_configs':[{'balise_id':'B-ENTRANCE','rssi_in':-70,'rssi_in_count':2,'rssi_out':-80,'rssi_out_count':2}]}],"
            + "'sous_zones':[{'id':'SZ-DESK','id_zone':'DESK',"
            + "'nb_min_beacon_consider_in_range':1,'nb_min_beacon_consider_out_of_range':1,"
            + "'balise_configs':[{'balise_id':'B-DESK','rssi_in':-65,'rssi_in_count':2,'rssi_out':-80,'rssi_out_count':2}]}],"
            + "'badgages':[{'id':'BG-GATE','id_dispositif':'GATE',"
            + "'balise_config':{'balise_id':'B-GATE','rssi_in':-55,'rssi_in_count':2,'rssi_out':-75,'rssi_out_count':2}}]}";

    @Test
    public void run() {
        Host host = new Host();
        // Registered before startScan so that the SITE_ENTER broadcast from the first
        // advertisement is printed too.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION)) {
                    System.out.println("trigger " + intent.getStringExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION)
                            + " " + intent.getStringExtra(BleScan.INTENT_EXTRA_TRIGGER_ID));
                } else if (intent.hasExtra(BleScan.INTENT_EXTRA_BEACON_ID)) {
                    System.out.println("beacon " + intent.getStringExtra(BleScan.INTENT_EXTRA_BEACON_ID)
                            + " rssi " + intent.getIntExtra(BleScan.INTENT_EXTRA_BEACON_RSSI, 0)
                            + " at " + intent.getStringExtra(BleScan.INTENT_EXTRA_BEACON_ADDRESS));
                }
            }
        }, new IntentFilter(BleScan.BROADCAST_ACTION_FILTER));

        BleScan bleScan = new BleScan(host.app, ZONES, TRIGGERS, BEACONS, 60000);
        bleScan.startScan(new BleScanServiceCallBack() {
            @Override
            public void onErrorStartScan(String error) {
                System.out.println("onErrorStartScan " + error);
            }

            @Override
            public void onSuccessStartScan() {
                System.out.println("onSuccessStartScan");
            }

            @Override
            public void onScanServiceDestroyed() {
                System.out.println("onScanServiceDestroyed");
            }
        });
        // Runs the posted service connection, so the scan is running before the first
        // advertisement; advertisements sent earlier reach no callback.
        host.idle();

        // -60 is above the portal's rssi_in of -70, and two readings meet its rssi_in_count of 2.
        walk(host, 1, -60, -60);                // through the entrance portal
        walk(host, 2, -60, -60, -60, -60);      // up to the desk
        // -85 is below the desk's rssi_out of -80, so two readings take the desk out of range.
        walk(host, 2, -85, -85);                // away from the desk
        // -50 is above the badge's rssi_in of -55.
        walk(host, 3, -50, -50);                // the badge at the gate
        // -85 is below the badge's rssi_out of -75.
        walk(host, 3, -85, -85);                // away from the gate
        System.out.println("in site recently: " + bleScan.isBleScannedRecently());

        // BleScanTest expects these two readings to give mCurrentDegree -270 and isHorizontal
        // true. Both are static fields of BleScan, read here without an instance.
        host.sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);   // lying flat
        host.sense(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -40f);  // north to its left
        System.out.println("compass " + BleScan.mCurrentDegree + " horizontal " + BleScan.isHorizontal);

        // stopScan unbinds; the LE scan stops and onScanServiceDestroyed arrives only once destroy
        // runs the service's onDestroy.
        bleScan.stopScan();
        host.destroy();
    }

    /** Readings of the beacon with this minor, one advertisement each. */
    private static void walk(Host host, int minor, int... rssis) {
        for (int rssi : rssis) {
            // The address ends in the minor as a single digit, so minor must stay between 0 and 9
            // to give a two-digit last byte.
            host.advertise("00:11:22:33:44:0" + minor, Host.iBeacon(UUID, 1, minor), rssi);
        }
    }
}
