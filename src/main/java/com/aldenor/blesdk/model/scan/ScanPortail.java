/*
 * Wraps a gate trigger with one ScanBeacon per matching pair of scanned beacon and beacon
 * configuration. Range checks count how many ScanBeacons report each state and compare that count
 * with the trigger's thresholds.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.PortailTrigger;

import java.util.ArrayList;
import java.util.List;

public class ScanPortail extends PortailTrigger {
  public List<ScanBeacon> scanBeacons = new ArrayList<>();

  public ScanPortail(PortailTrigger trigger, List<Beacon> beacons) {
    setConfigBeacons(trigger.getConfigBeacons());
    setIdZone(trigger.getIdZone());
    setNbMinBeaconConsiderInRange(trigger.getNbMinBeaconConsiderInRange());
    setNbMinBeaconConsiderOutOfRange(trigger.getNbMinBeaconConsiderOutOfRange());
    setNbSamplesRssiAverage(trigger.getNbSamplesRssiAverage());
    setSortie(trigger.getSortie());
    setUuid(trigger.getUuid());
    setUuidNextPortail(trigger.getUuidNextPortail());

    if (beacons != null && trigger.getConfigBeacons() != null) {
      for (Beacon beacon : beacons) {
        // One beacon matching two configs yields two ScanBeacons, each with its own thresholds.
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

    // Threshold must be non-null since it is unboxed; a threshold of 0 returns true even with no
    // beacons.
    if (countIn >= this.getNbMinBeaconConsiderInRange()) {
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

    // Unlike ScanSousZone there is no in-range check first, so with both thresholds at 1, one
    // beacon in and another out make both methods true.
    if (countOut >= this.getNbMinBeaconConsiderOutOfRange()) {
      return true;
    } else {
      return false;
    }
  }
}
