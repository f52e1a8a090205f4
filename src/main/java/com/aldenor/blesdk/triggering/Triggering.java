/*
 * Turns individual BLE beacon sightings into presence events (device badging, sub-area entry or
 * exit, area change) for the badges, portails and sub-zones those beacons are mapped to. Each
 * sighting enters through processBeacon, which routes it by beacon id to one handler. The handler
 * bumps the matching beacon's in/out counters by comparing the RSSI with configured thresholds,
 * then reads the entity's range state to decide whether to return a Trigger. The triggered lists
 * and the portail calculation maps keep state between calls, so IN events are not repeated while
 * an entity stays in range. Debug text is broadcast as intents through the supplied Context.
 */
package com.aldenor.blesdk.triggering;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanBadgage;
import com.aldenor.blesdk.model.scan.ScanBeacon;
import com.aldenor.blesdk.model.scan.ScanPortail;
import com.aldenor.blesdk.model.scan.ScanSousZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Triggering {


    /**
     * Result of a sighting: id is the device or zone id and action is the name of a BleScan.ACTION
     * constant; a null Trigger means no event.
     */
    public class Trigger{
        public String id;
        public String action;
        public Trigger(String id, String action){
            this.id = id;
            this.action = action;
        }
    }

    /**
     * Only used to broadcast debug messages.
     */
    private Context context;

    /**
     * Zone hierarchy read by isSousZone and isParentOf.
     */
    private List<Zone> mZones = new ArrayList<>();
    /**
     * Each map is keyed by the beacon id given to processBeacon; the handlers mutate the mapped
     * objects (counts, lastBadgingTime), so that state lives in the shared entities.
     */
    private HashMap<String,ScanBadgage> mMappingBeaconBadgage = new HashMap<>();
    private HashMap<String,ScanPortail> mMappingBeaconPortails = new HashMap<>();
    private HashMap<String,ScanSousZone> mMappingBeaconSousZones = new HashMap<>();

    /**
     * Entities currently considered inside; membership blocks repeated IN events until the entity
     * goes out of range and is removed.
     */
    private List<ScanBadgage> badgesTriggered = new ArrayList<>();
    private List<ScanSousZone> sousZonesTriggered = new ArrayList<>();
    private List<ScanPortail> portailsTriggered = new ArrayList<>();

    /**
     * Keeps the caller's list and map references rather than copies, so later changes made by the
     * caller are seen here.
     */
    public Triggering(Context context, List<Zone> zones, HashMap<String,ScanBadgage> mappingBeaconBadgage, HashMap<String,ScanPortail> mappingBeaconPortails, HashMap<String,ScanSousZone> mappingBeaconSousZones){
        this.context = context;
        this.mZones = zones;
        this.mMappingBeaconBadgage = mappingBeaconBadgage;
        this.mMappingBeaconSousZones = mappingBeaconSousZones;
        this.mMappingBeaconPortails = mappingBeaconPortails;
    }


    /**
     * Lookup order matters: an id present in several maps is handled only as a badge, then as a
     * portail, then as a sous-zone. Any exception thrown by a handler is printed and turned into
     * null, the same result as an unknown id.
     */
    public Trigger processBeacon(String id, int rssi, byte[] scanRecord){
        try {
            ScanBadgage badge = mMappingBeaconBadgage.get(id);
            if (badge != null) {
                return processBadge(id, badge, rssi);
            }
            ScanPortail portail = mMappingBeaconPortails.get(id);
            if (portail != null) {
                return processPortail(id, portail, rssi);
            }
            ScanSousZone sousZone = mMappingBeaconSousZones.get(id);
            if (sousZone != null) {
               return processSousZone(id, sousZone, rssi);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;


    }


    private Trigger processBadge(String id, ScanBadgage badge, int rssi){
        /****************  BADGE ************/

        ScanBeacon beaconBadgage = null;

        if(badge.scanBeacons != null) {
            // There is no break, so if several beacons share the id, the last one wins.
            for (ScanBeacon b : badge.scanBeacons) {
                if (b.getId().equals(id)) {
                    beaconBadgage = b;
                }
            }
        }else{
            return null;
        }

        if(beaconBadgage == null || badge.getConfigBeacon() == null || badge.getConfigBeacon().getIdBeacon() == null){
            return null;
        }

        BeaconConfig config = badge.getConfigBeacon();

        if(config.getIdBeacon().equals(beaconBadgage.getId())) {
            // Between the two thresholds neither counter moves. For example, with rssiIn -70 and
            // rssiOut -85, a reading of -65 counts in, -90 counts out and -80 counts neither.
            if (rssi >= config.getRssiIn()) {
                beaconBadgage.addCountIn();
            } else if (rssi < config.getRssiOut()) {
                beaconBadgage.addCountOut();
            }
        }
        // First IN: stamps the badging time so the re-trigger delay below is measured from it.
        if(badge.isInRange() && !badgesTriggered.contains(badge)) {
            sendDebugMessage("trigger IN badge " + badge.getIdDispositif());
            badge.lastBadgingTime = System.currentTimeMillis();
            badgesTriggered.add(badge);
            Log.e("DEBUG","1 "+badge.lastBadgingTime);
            return new Trigger(badge.getIdDispositif(), BleScan.ACTION.BADGING_DEVICE.toString());
        } else if (badge.isInRange() && badgesTriggered.contains(badge) && System.currentTimeMillis() > (badge.lastBadgingTime+ ScanBadgage.RE_ENABLE_BADGING_AFTER_MS)){
            Log.e("DEBUG","2 "+badge.lastBadgingTime);
            sendDebugMessage("RE trigger IN badge " + badge.getIdDispositif());
            badge.lastBadgingTime = System.currentTimeMillis();
            return new Trigger(badge.getIdDispositif(), BleScan.ACTION.BADGING_DEVICE.toString());
        }
        else if(badgesTriggered.contains(badge) && badge.isOutOfRange()) {
            sendDebugMessage("trigger OUT badge " + badge.getIdDispositif());
            badgesTriggered.remove(badge);
            return new Trigger(badge.getIdDispositif(), BleScan.ACTION.DEBADGING_DEVICE.toString());
        }
        return null;
    }

    private Trigger processSousZone(String id, ScanSousZone sousZone, int rssi){
        /****************  SOUS ZONE ************/

        ScanBeacon beaconSousZone = null;

        if(sousZone.scanBeacons != null) {
            for (ScanBeacon b : sousZone.scanBeacons) {
                if (b.getId().equals(id)) {
                    beaconSousZone = b;
                }
            }
        }else{
            return null;
        }

        if(beaconSousZone == null || sousZone.getConfigBeacons() == null || sousZone.getConfigBeacons().size() == 0){
            return null;
        }

        // Every config naming this beacon adds a count, so a beacon listed twice is counted twice
        // per sighting.
        for(BeaconConfig config : sousZone.getConfigBeacons()) {
            if(config.getIdBeacon().equals(beaconSousZone.getId())) {
                if (rssi >= config.getRssiIn()) {
                    beaconSousZone.addCountIn();
                } else if (rssi < config.getRssiOut()) {
                    beaconSousZone.addCountOut();
                }
            }
        }
        // Sub-zones have no re-trigger: one ENTERING_SUBAREA per stay, closed by one
        // LEAVING_SUBAREA.
        if(sousZone.isInRange() && !sousZonesTriggered.contains(sousZone)) {
            sendDebugMessage("trigger IN sousZone " + sousZone.getIdZone());
            sousZonesTriggered.add(sousZone);
            return new Trigger(sousZone.getIdZone(), BleScan.ACTION.ENTERING_SUBAREA.toString());
        }
        else if(sousZonesTriggered.contains(sousZone) && sousZone.isOutOfRange()) {
            sendDebugMessage("trigger OUT sousZone " + sousZone.getIdZone());
            sousZonesTriggered.remove(sousZone);
            return new Trigger(sousZone.getIdZone(), BleScan.ACTION.LEAVING_SUBAREA.toString());
        }

        return null;
    }

    /**
     * Presence of a key means that portail is being measured; the value is its start time in ms.
     */
    private HashMap<ScanPortail, Long> startPortailProcessCalulation = new HashMap<>();
    /**
     * RSSI samples collected per portail while it is measured.
     */
    private HashMap<ScanPortail, List<RssiTimestamped>> portailRssis = new HashMap<>();
    private static final int TIMEOUT_PASSING_ZONE_CALCULATION_MS = 2700;

    private Trigger processPortail(String id, ScanPortail portail, int rssi){
        /****************  PORTAIL ************/

        ScanBeacon beaconPortail = null;

        if(portail.scanBeacons != null) {
            for (ScanBeacon b : portail.scanBeacons) {
                if (b.getId().equals(id)) {
                    beaconPortail = b;
                }
            }
        }else{
            return null;
        }

        if(beaconPortail == null || portail.getConfigBeacons() == null || portail.getConfigBeacons().size() == 0){
            return null;
        }

        for(BeaconConfig config : portail.getConfigBeacons()){
            if(config.getIdBeacon().equals(beaconPortail.getId())) {
                if (rssi >= config.getRssiIn()) {
                    beaconPortail.addCountIn();
                } else if (rssi < config.getRssiOut()) {
                    beaconPortail.addCountOut();
                }
            }
        }

        // The linked portail is looked up among the mapped portails by uuid; null sends the
        // sighting to the single-portail branch below.
        ScanPortail nextPortail = getPortailByUUID(portail.getUuidNextPortail());
        if(nextPortail != null) {
            // The same reading is also counted against the linked portail's configs that name this
            // beacon, so one sighting can move the counters twice.
            for(BeaconConfig config : nextPortail.getConfigBeacons()){
                if(config.getIdBeacon().equals(beaconPortail.getId())) {
                    if (rssi >= config.getRssiIn()) {
                        beaconPortail.addCountIn();
                    } else if (rssi < config.getRssiOut()) {
                        beaconPortail.addCountOut();
                    }
                }
            }
        }

        // A calculation starts only when both portails are in range and neither is already being
        // measured. Samples of finished calculations are dropped only here, when the next one
        // starts; those of calculations still running are kept.
        if (nextPortail != null) {
            if (portail.isInRange() && nextPortail.isInRange() && !startPortailProcessCalulation.containsKey(portail) && !startPortailProcessCalulation.containsKey(nextPortail)) {
                startPortailProcessCalulation.put(portail,System.currentTimeMillis());
                startPortailProcessCalulation.put(nextPortail,System.currentTimeMillis());
                sendDebugMessage("start calculation for portails "+portail.getIdZone()+" <-> "+nextPortail.getIdZone());
                //also start saving rssi measures
                portailRssis.keySet().retainAll(startPortailProcessCalulation.keySet());
                portailRssis.put(portail, new ArrayList<RssiTimestamped>());
                portailRssis.put(nextPortail, new ArrayList<RssiTimestamped>());
            }

            // Each sample is stored under the portail that owns the beacon, so each side's list
            // grows only from its own beacons, once that portail is measured. The pair is evaluated
            // only when both of its portails are.
            if(startPortailProcessCalulation.containsKey(portail)) {
                RssiTimestamped rssiTimestamp = new RssiTimestamped(rssi,System.currentTimeMillis());
                portailRssis.get(portail).add(rssiTimestamp);
                sendDebugMessage("RSSI "+rssi + " from "+beaconPortail.getId()+" for "+portail.getIdZone());
                //after the timeout the portail with the stronger average RSSI is triggered (portail or nextPortail)
                if (startPortailProcessCalulation.containsKey(nextPortail) && (System.currentTimeMillis()- startPortailProcessCalulation.get(portail) > TIMEOUT_PASSING_ZONE_CALCULATION_MS || System.currentTimeMillis()-startPortailProcessCalulation.get(nextPortail) > TIMEOUT_PASSING_ZONE_CALCULATION_MS)) {

                    // Reached once both sides are measured and either started more than 2700 ms
                    // ago; each side is reduced to the mean of its stored samples.
                    float averagePortail = getAverageRssisPortail(portail);
                    float averageNextPortail = getAverageRssisPortail(nextPortail);

                    // Ties go to nextPortail. For example, with averages -72 for portail and -65
                    // for nextPortail, -65 >= -72, so nextPortail gets AREA_CHANGE.
                    if (averageNextPortail >= averagePortail) {
                        sendDebugMessage("trigger IN nextPortail " + nextPortail.getIdZone());
                        //trigger
                        startPortailProcessCalulation.remove(portail);
                        startPortailProcessCalulation.remove(nextPortail);
                        sendDebugMessage("End calculation process");
                        return new Trigger(nextPortail.getIdZone(), BleScan.ACTION.AREA_CHANGE.toString());
                    } else {
                        sendDebugMessage("trigger IN portail " + portail.getIdZone());
                        //trigger
                        startPortailProcessCalulation.remove(portail);
                        startPortailProcessCalulation.remove(nextPortail);
                        sendDebugMessage("End calculation process");
                        return new Trigger(portail.getIdZone(), BleScan.ACTION.AREA_CHANGE.toString());
                    }
                }
            }

        }
        else {
            // Without a linked portail the decision comes from this portail's own range state,
            // once per stay.
            if (portail.isInRange() && !portailsTriggered.contains(portail)) {
               sendDebugMessage("trigger IN portail " + portail.getIdZone());
                portailsTriggered.add(portail);
                // An exit portail reports LEAVING_SUBAREA whatever zone it belongs to.
                if (portail.getSortie()) {
                    return new Trigger(portail.getIdZone(), BleScan.ACTION.LEAVING_SUBAREA.toString());
                } else if (!portail.getSortie()) {
                    //Entrance portail: ENTERING_SUBAREA for a sub-zone, AREA_CHANGE otherwise
                    if (isSousZone(portail.getIdZone())) {
                        return new Trigger(portail.getIdZone(), BleScan.ACTION.ENTERING_SUBAREA.toString());
                    } else {
                        return new Trigger(portail.getIdZone(), BleScan.ACTION.AREA_CHANGE.toString());
                    }
                }
            } else if(portailsTriggered.contains(portail) && portail.isOutOfRange()) {
               // Going out of range only resets the state and returns no Trigger.
               sendDebugMessage("trigger OUT portail " + portail.getIdZone());
                portailsTriggered.remove(portail);
            }
        }
        return null;
    }

    /**
     * One RSSI sample with the time it was stored.
     */
    private class RssiTimestamped{
        public int rssi;
        public long timestamp;
        public RssiTimestamped(int rssi, long timestamp){
            this.rssi = rssi;
            this.timestamp = timestamp;
        }
    }

    /**
     * A zone counts as a sub-zone when its entry in mZones has a non-empty parent id; unknown ids
     * give false.
     */
    private boolean isSousZone(String idZone) {
        for(Zone zone : mZones){
            if(idZone.equals(zone.getId()) && zone.getIdParent() != null && zone.getIdParent().length() > 0){
                return true;
            }
        }
        return false;
    }

    /**
     * True when zone idZone lists lastIDTriggered among its subzones, compared case-insensitively.
     */
    private boolean isParentOf(String idZone, String lastIDTriggered) {
        for(Zone zone : mZones){
            if(idZone.equals(zone.getId())){
                Iterator<String> iterator = zone.getSubzones().iterator();
                while (iterator.hasNext()) {
                    String uuid = iterator.next();
                    if (uuid.equalsIgnoreCase(lastIDTriggered)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Broadcasts the text under BleScan.INTENT_EXTRA_DEBUG_MESSAGE with the
     * BleScan.BROADCAST_ACTION_FILTER action, for any receiver registered on that action.
     */
    private void sendDebugMessage(String debug){
        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        intent.putExtra(BleScan.INTENT_EXTRA_DEBUG_MESSAGE,debug);
        context.sendBroadcast(intent);
    }




    /**
     * Case-insensitive match on uuid, returning the first hit in HashMap iteration order, or null.
     * A portail reached through several beacon ids is simply seen more than once.
     */
    private ScanPortail getPortailByUUID(String uuid) {
        Iterator<ScanPortail> iterator = mMappingBeaconPortails.values().iterator();
        while (iterator.hasNext()) {
            ScanPortail s = iterator.next();
            if (s.getUuid().equalsIgnoreCase(uuid)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Resets the counters of every beacon of every mapped badge; a badge mapped from several ids
     * is reset more than once, with the same result.
     */
    private void clearCountBadges(){
        for(ScanBadgage s : mMappingBeaconBadgage.values()){
            for(ScanBeacon beacon : s.scanBeacons){
                beacon.clearCount();
            }
        }
    }

    private void clearCountSousZones(){
        for(ScanSousZone s : mMappingBeaconSousZones.values()){
            for(ScanBeacon beacon : s.scanBeacons){
                beacon.clearCount();
            }
        }
    }

    private void clearCountPortails(){
        for(ScanPortail s : mMappingBeaconPortails.values()){
            for(ScanBeacon beacon : s.scanBeacons){
                beacon.clearCount();
            }
        }
    }

    /**
     * Uses the first getNbSamplesRssiAverage() samples of the portail's list, so the list must
     * already hold that many. Fewer makes get throw, and processBeacon then returns null.
     */
    private float getAverageRssisPortail(ScanPortail portail) {
        List<RssiTimestamped> rssis = portailRssis.get(portail);

        float totalRssis = 0;
        int size = portail.getNbSamplesRssiAverage();
        int pondereNumber = size;
        // The inner loop adds the same sample pondereNumber times and then divides by
        // pondereNumber, so each term is just that sample. For example, with size 3 and samples
        // -60, -70, -80, the terms are -80, -70 and -60, giving -210 / 3 = -70.
        for (int i = size - 1; i>= 0; i--) {
            float totalRssisSaved = 0;
            for (int w = 0; w < pondereNumber; w++) {
                totalRssisSaved += rssis.get(i).rssi;
            }
            totalRssis += totalRssisSaved / pondereNumber;
            sendDebugMessage("rssi pondered added "+rssis.get(i).rssi+" ("+pondereNumber+") for "+portail.getIdZone());
            pondereNumber--;
        }
        float averageRssi = totalRssis / size;
        sendDebugMessage("averageRssbeacon " + averageRssi+" for "+portail.getIdZone());
        return averageRssi;
    }

    /**
     * Clears the sub-zone and portail IN state and the counters of every mapped beacon.
     * badgesTriggered and the portail calculation maps are left as they are.
     */
    public void clearAllTriggered(){
        sousZonesTriggered.clear();
        portailsTriggered.clear();
        clearCountBadges();
        clearCountPortails();
        clearCountSousZones();
    }



}
