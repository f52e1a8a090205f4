/*
 * Sets up the test site that the test classes share. Before each test it builds a fresh Host and
 * records in heard every broadcast that matches BleScan's filter; after each test it destroys the
 * service. Tests call start to build and start BleScan, and its callback calls are recorded in
 * calls. They then feed readings with see and read the triggers with triggers(), which also
 * empties heard. The JSON is built by cfg, portail and beacons, so each beacon and threshold can
 * be read off their arguments.
 */
package com.aldenor.blesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.aldenor.blesdk.example.Host;
import com.aldenor.blesdk.service.BleScanServiceCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A test site, BleScan as an app uses it, and what the app hears. Beacon Bn has minor n. The hall
 * holds two sub-zones, the desk and the gate, which has two badge readers; rooms A and B, and rooms C
 * and D, share paired portals.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Site {
    static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    static final String ZONES = "[{'id':'HALL','subzones':['DESK','GATE']},{'id':'DESK','id_parent':'HALL'},"
            + "{'id':'GATE','id_parent':'HALL'},{'id':'ROOM-A'},{'id':'ROOM-B'},{'id':'ROOM-C'},{'id':'ROOM-D'}]";
    /**
     * Several beacons serve more than one rule: B1 is in P-HALL and SZ-GATE, and B6 is in P-HALL,
     * SZ-GATE and BG-GATE, so one reading can move several rules. P-HALL's B1 needs two readings
     * at -70 or stronger, and P-DESK and SZ-DESK each need two beacons in range.
     */
    static final String TRIGGERS = "{'portails':["
            + portail("P-HALL", "HALL", false, 1, null, cfg(1, -70, 2, -80, 2) + "," + cfg(6, -70, 1, -80, 1))
            + "," + portail("P-EXIT", "DESK", true, 1, null, cfg(2, -70, 1, -80, 1))
            + "," + portail("P-DESK", "DESK", false, 2, null, cfg(3, -70, 1, -80, 1) + "," + cfg(10, -70, 1, -80, 1))
            + "," + portail("P-A", "ROOM-A", false, 1, "P-B", cfg(7, -70, 1, -80, 1))
            + "," + portail("P-B", "ROOM-B", false, 1, "P-A", cfg(8, -70, 1, -80, 1))
            + "," + portail("P-C", "ROOM-C", false, 1, "P-D", cfg(11, -70, 1, -80, 1))
            + "," + portail("P-D", "ROOM-D", false, 1, "P-C", cfg(12, -70, 1, -80, 1))
            + "],'sous_zones':["
            + "{'id':'SZ-DESK','id_zone':'DESK','nb_min_beacon_consider_in_range':2,'nb_min_beacon_consider_out_of_range':1,"
            + "'balise_configs':[" + cfg(4, -65, 1, -80, 1) + "," + cfg(5, -65, 1, -80, 1) + "]},"
            + "{'id':'SZ-GATE','id_zone':'GATE','nb_min_beacon_consider_in_range':1,'nb_min_beacon_consider_out_of_range':1,"
            + "'balise_configs':[" + cfg(1, -70, 1, -80, 1) + "," + cfg(6, -70, 1, -80, 1) + "]}"
            + "],'badgages':[{'id':'BG-GATE','id_dispositif':'GATE','balise_config':" + cfg(6, -55, 2, -75, 2) + "},"
            + "{'id':'BG-GATE-2','id_dispositif':'GATE','balise_config':" + cfg(9, -55, 2, -75, 2) + "}]}";

    Host host;
    BleScan bleScan;
    /**
     * Every broadcast heard, in order, until triggers() empties it.
     */
    final List<Intent> heard = new ArrayList<>();
    /**
     * One entry per callback call, named by its method; an error entry is followed by its message.
     */
    final List<String> calls = new ArrayList<>();

    /**
     * For example, cfg(1, -70, 2, -80, 2) gives
     * {'balise_id':'B1','rssi_in':-70,'rssi_in_count':2,'rssi_out':-80,'rssi_out_count':2}.
     */
    static String cfg(int beacon, int in, int inCount, int out, int outCount) {
        return "{'balise_id':'B" + beacon + "','rssi_in':" + in + ",'rssi_in_count':" + inCount
                + ",'rssi_out':" + out + ",'rssi_out_count':" + outCount + "}";
    }

    /**
     * A null next is written as JSON null; otherwise the paired portal's id is quoted. Every
     * portal leaves range with one beacon out and averages two RSSI samples.
     */
    static String portail(String id, String zone, boolean sortie, int minIn, String next, String configs) {
        return "{'id':'" + id + "','id_zone':'" + zone + "','sortie':" + sortie + ",'id_next_portail':"
                + (next == null ? "null" : "'" + next + "'") + ",'nb_min_beacon_consider_in_range':" + minIn
                + ",'nb_min_beacon_consider_out_of_range':1,'nb_samples_rssi_average':2,'balise_configs':[" + configs + "]}";
    }

    static String beacons() {
        StringBuilder json = new StringBuilder("[");
        // Lists B1 to B12 with major 1, with a comma before every entry but the first; any other
        // minor is unlisted.
        for (int minor = 1; minor <= 12; minor++) {
            json.append(minor > 1 ? "," : "").append("{'id':'B").append(minor).append("','uuid':'").append(UUID)
                    .append("','major':1,'minor':").append(minor).append("}");
        }
        return json.append("]").toString();
    }

    @Before
    public void setUpHost() {
        host = new Host();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(BleScan.BROADCAST_ACTION_FILTER));
    }

    @After
    public void destroyService() {
        // Destroying the service after each test ends its LE scan.
        host.destroy();
    }

    /** Builds BleScan on the test site, or on the given JSON, and starts it. */
    void start(String zones, String triggers, String beacons) {
        bleScan = new BleScan(host.app, zones, triggers, beacons, 60000);
        bleScan.startScan(new BleScanServiceCallBack() {
            @Override
            public void onErrorStartScan(String error) {
                calls.add("onErrorStartScan " + error);
            }

            @Override
            public void onSuccessStartScan() {
                calls.add("onSuccessStartScan");
            }

            @Override
            public void onScanServiceDestroyed() {
                calls.add("onScanServiceDestroyed");
            }
        });
        // Idling runs the posted service connection, so the callback has already been called when
        // start returns.
        host.idle();
    }

    void start() {
        start(ZONES, TRIGGERS, beacons());
    }

    /** Readings of beacon Bn, one advertisement each. */
    void see(int minor, int... rssis) {
        for (int rssi : rssis) {
            // Beacon Bn advertises from the address ending in 10 + n, so B1 is 00:11:22:33:44:11.
            host.advertise("00:11:22:33:44:" + (10 + minor), Host.iBeacon(UUID, 1, minor), rssi);
        }
    }

    /** The triggers heard since the last call, as "ACTION id". */
    List<String> triggers() {
        List<String> triggers = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.hasExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION)) {
                triggers.add(intent.getStringExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION) + " "
                        + intent.getStringExtra(BleScan.INTENT_EXTRA_TRIGGER_ID));
            }
        }
        // Because heard is emptied here, each call sees only what came after the previous one,
        // sightings included.
        heard.clear();
        return triggers;
    }
}
