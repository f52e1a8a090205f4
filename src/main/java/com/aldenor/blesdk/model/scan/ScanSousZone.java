/*
 * Wraps a sub-zone trigger with one ScanBeacon per matching pair of scanned beacon and beacon
 * configuration. In range needs enough ScanBeacons in range; out of range is checked only when the
 * sub-zone is not in range, so the two results never both hold.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.SousZoneTrigger;

import java.util.ArrayList;
import java.util.List;

public class ScanSousZone extends SousZoneTrigger {
  public List<ScanBeacon> scanBeacons = new ArrayList<>();

  public ScanSousZone(SousZoneTrigger trigger, List<Beacon> beacons) {
    setConfigBeacons(trigger.getConfigBeacons());
    setIdZone(trigger.getIdZone());
    setNbMinBeaconConsiderInRange(trigger.getNbMinBeaconConsiderInRange());
    setNbMinBeaconConsiderOutOfRange(trigger.getNbMinBeaconConsiderOutOfRange());
    setUuid(trigger.getUuid());

    // A null beacon list or null config list leaves scanBeacons empty, so both counts stay 0.
    if (beacons != null && trigger.getConfigBeacons() != null) {
      for (Beacon beacon : beacons) {
        for (BeaconConfig config : trigger.getConfigBeacons()) {
          if (config.getIdBeacon().equals(beacon.getId())) {
            scanBeacons.add(new ScanBeacon(beacon, config));
          }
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

    // Example: thresholds in 2, three beacons with two in range gives true; the threshold must be
    // non-null.
    if (countIn >= this.getNbMinBeaconConsiderInRange()) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isOutOfRange() {
    // Checking in range first keeps the two states exclusive, unlike the gate version.
    if (isInRange()) {
      return false;
    } else {
      int countOut = 0;

      for (ScanBeacon beacon : scanBeacons) {
        if (beacon.isOutOfRange()) {
          countOut ++;
        }
      }

      // Example: threshold out 1, not in range and one beacon out gives true.
      if (countOut >= this.getNbMinBeaconConsiderOutOfRange()) {
        return true;
      } else {
        return false;
      }
    }
  }
}
