/*
 * Wraps a badge trigger with scan state: the beacons matching its single beacon configuration,
 * each as a ScanBeacon with its own counters. Range checks ask every matching ScanBeacon and need
 * only one to agree.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.BadgageTrigger;
import com.aldenor.blesdk.model.Beacon;

import java.util.ArrayList;
import java.util.List;

public class ScanBadgage extends BadgageTrigger {
  public static int RE_ENABLE_BADGING_AFTER_MS = 5000;

  public List<ScanBeacon> scanBeacons = new ArrayList<>();

  public long lastBadgingTime = 0;

  public ScanBadgage(BadgageTrigger badge, List<Beacon> beacons) {
    setConfigBeacon(badge.getConfigBeacon());
    setIdDispositif(badge.getIdDispositif());
    setUuid(badge.getUuid());

    // Keeps every beacon whose id equals the configured beacon id, so duplicate ids give duplicate
    // entries; a null list or null config leaves the list empty.
    if (beacons != null && badge.getConfigBeacon() != null) {
      for (Beacon beacon : beacons) {
        if (badge.getConfigBeacon().getIdBeacon().equals(beacon.getId())) {
          scanBeacons.add(new ScanBeacon(beacon, badge.getConfigBeacon()));
        }
      }
    }
  }

  public boolean isInRange() {
    int countIn = 0;

    for (ScanBeacon beacon : scanBeacons) {
      if (beacon.isInRange()) {
        countIn ++;
      }
    }

    // With no matching beacons the count stays 0 and this returns false.
    if (countIn >= 1) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isOutOfRange() {
    int countOut = 0;

    for (ScanBeacon beacon : scanBeacons) {
      if (beacon.isOutOfRange()) {
        countOut ++;
      }
    }

    // Can be true together with isInRange when two entries disagree.
    if (countOut >= 1) {
      return true;
    } else {
      return false;
    }
  }
}
