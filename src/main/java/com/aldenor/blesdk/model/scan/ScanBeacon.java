/*
 * Extends a beacon with two run counters and the config whose thresholds decide range. addCountIn
 * and addCountOut each reset the other counter, so only an unbroken run of one kind counts.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;

public class ScanBeacon extends Beacon {
  private int countIn = 0;
  private int countOut = 0;

  private BeaconConfig config;

  public ScanBeacon(Beacon beacon, BeaconConfig config) {
    this.setConfiguredWithMac(beacon.getConfiguredWithMac());
    this.setDescription(beacon.getDescription());
    this.setMajor(beacon.getMajor());
    this.setMinor(beacon.getMinor());
    this.setModele(beacon.getModele());
    this.setPhotos(beacon.getPhotos());
    this.setPosition(beacon.getPosition());
    this.setRefreshRate(beacon.getRefreshRate());
    this.setTxPowerLevel(beacon.getTxPowerLevel());
    this.setUuid(beacon.getUuid());
    this.setId(beacon.getId());

    this.config = config;
  }

  /**
   * Example with rssiInCount 3: three calls make isInRange true; one addCountOut then drops
   * countIn to 0.
   */
  public void addCountIn() {
    countIn ++;
    countOut = 0;
  }

  public void addCountOut() {
    countOut ++;
    countIn = 0;
  }

  public void clearCount() {
    countIn = 0;
    countOut = 0;
  }

  public boolean isInRange() {
    if (countIn >= config.getRssiInCount()) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isOutOfRange() {
    // In range wins: with rssiInCount 0, isInRange is always true, so this never returns true.
    if (isInRange()) {
      return false;
    } else {
      // Example: rssiInCount 3, rssiOutCount 2, two addCountOut calls give countIn 0 and countOut
      // 2, so out of range.
      if (countOut >= config.getRssiOutCount()) {
        return true;
      } else {
        return false;
      }
    }
  }
}
