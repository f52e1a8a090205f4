/*
 * Feeds readings of the test site's beacons and checks, in order, the trigger broadcasts that each
 * step brings. Each test starts BleScan on the site. Every triggers() call clears what was heard,
 * so each assertion covers only the readings since the one before it.
 */
package com.aldenor.blesdk;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;

import com.aldenor.blesdk.model.scan.ScanBadgage;
import com.aldenor.blesdk.service.BleScanService;

import org.junit.Test;

/**
 * The triggers that the site's beacons give, as the app hears them: Triggering's rules and the
 * suppression rules of BleScanService.
 */
public class TriggeringTest extends Site {

    @Test
    public void aBadgeInRangeAnnouncesItsZoneAndBadgesThenDebadgesOutOfRange() {
        start();
        // B6 is also a beacon of the portal P-HALL, which would change the area at once
        see(6, -50);
        assertEquals(asList("SITE_ENTER null"), triggers());
        see(6, -50);
        // The second -50 completes BG-GATE's two readings at -55 or stronger.
        assertEquals(asList("AREA_CHANGE HALL", "ENTERING_SUBAREA GATE", "BADGING_DEVICE GATE"), triggers());
        // the gate's other reader badges the same zone, which is not debadged first
        see(9, -50, -50);
        assertEquals(asList("BADGING_DEVICE GATE"), triggers());
        // Two readings at -75 or weaker bring the debadge.
        see(6, -80, -80);
        assertEquals(asList("DEBADGING_DEVICE GATE"), triggers());
    }

    @Test
    public void onlyReadingsInARowOutsideTheBandCount() {
        start();
        // -60 lies between the out threshold -75 and the in threshold -55, so it neither counts
        // nor breaks the run of -50 readings.
        see(6, -50, -60, -50);
        assertEquals(asList("SITE_ENTER null", "AREA_CHANGE HALL", "ENTERING_SUBAREA GATE", "BADGING_DEVICE GATE"),
                triggers());
        // -80 counts one, -50 breaks the run, then -80 counts one again; the next -80 makes two in
        // a row.
        see(6, -80, -50, -80);
        assertEquals(emptyList(), triggers());
        see(6, -80);
        assertEquals(asList("DEBADGING_DEVICE GATE"), triggers());
    }

    @Test
    public void aBadgeThatStaysInRangeBadgesAgainOnceTheDelayIsOver() throws InterruptedException {
        int delay = ScanBadgage.RE_ENABLE_BADGING_AFTER_MS;
        // The static delay is shortened here and restored in finally, so the other tests keep its
        // value.
        ScanBadgage.RE_ENABLE_BADGING_AFTER_MS = 1000;
        try {
            start();
            see(6, -50, -50);
            triggers();
            see(6, -50, -50);
            assertEquals(emptyList(), triggers());
            Thread.sleep(1100);
            // After 1100 ms, past the 1000 ms delay, a single reading badges again.
            see(6, -50);
            assertEquals(asList("BADGING_DEVICE GATE"), triggers());
        } finally {
            ScanBadgage.RE_ENABLE_BADGING_AFTER_MS = delay;
        }
    }

    @Test
    public void aSubZoneIsEnteredWithEnoughBeaconsInRangeAndLeftWhenOneIsOut() {
        start();
        see(4, -60);
        // SZ-DESK needs two beacons in range, so B4 alone only enters the site.
        assertEquals(asList("SITE_ENTER null"), triggers());
        see(5, -60);
        assertEquals(asList("AREA_CHANGE HALL", "ENTERING_SUBAREA DESK"), triggers());
        assertEquals("DESK", BleScanService.currentSousZone);
        see(4, -60);
        see(5, -60);
        assertEquals(emptyList(), triggers());
        // -85 is below B4's -80 out threshold, and one beacon out is enough to leave.
        see(4, -85);
        assertEquals(asList("LEAVING_SUBAREA DESK"), triggers());
        assertEquals("HALL", BleScanService.currentZone);
    }

    @Test
    public void aPortalChangesTheAreaOnce() {
        start();
        // B1 is also a beacon of the sub-zone SZ-GATE, which would be entered at once
        see(1, -60);
        assertEquals(asList("SITE_ENTER null"), triggers());
        // The second reading completes P-HALL's count of two for B1.
        see(1, -60);
        assertEquals(asList("AREA_CHANGE HALL"), triggers());
        see(1, -60, -60);
        assertEquals(emptyList(), triggers());
    }

    @Test
    public void aPortalIntoASubZoneEntersItAndAnExitPortalLeavesOnlyTheCurrentSubZone() {
        start();
        see(3, -60);
        assertEquals(asList("SITE_ENTER null"), triggers());
        see(10, -60);
        // P-DESK needs both B3 and B10 in range. Its zone DESK has the parent HALL, so the area
        // reported is HALL and DESK is entered as a sub-area.
        assertEquals(asList("AREA_CHANGE HALL", "ENTERING_SUBAREA DESK"), triggers());
        see(2, -60);
        // P-EXIT is an exit portal for DESK, so it leaves the sub-zone; a second reading finds
        // nothing to leave.
        assertEquals(asList("LEAVING_SUBAREA DESK"), triggers());
        see(2, -60);
        assertEquals(emptyList(), triggers());
    }

    @Test
    public void pairedPortalsChangeToTheSideWithTheStrongerAverage() throws InterruptedException {
        start();
        see(7, -60);
        see(8, -68);
        // a second pair measured meanwhile keeps the first pair's samples
        see(11, -60);
        see(12, -60);
        // With two samples averaged, P-A's side is at -60 and P-B's at -68, so ROOM-A is the
        // stronger side.
        see(7, -60, -60);
        see(8, -68);
        assertEquals(asList("SITE_ENTER null"), triggers());
        // No change comes until after this wait, and then it comes on a reading from the weaker
        // side.
        Thread.sleep(2800);
        see(8, -68);
        assertEquals(asList("AREA_CHANGE ROOM-A"), triggers());
    }

    @Test
    public void aBadgeNoLongerCurrentIsNotDebadgedAgain() {
        start();
        see(6, -50, -50);
        triggers();
        see(3, -60);
        see(10, -60);
        // Entering DESK through P-DESK debadges the gate before it leaves the gate's sub-zone.
        assertEquals(asList("DEBADGING_DEVICE GATE", "LEAVING_SUBAREA GATE", "ENTERING_SUBAREA DESK"), triggers());
        see(6, -80, -80);
        // The gate's badge is no longer current, so readings out of range bring no second debadge.
        assertEquals(emptyList(), triggers());
    }
}
