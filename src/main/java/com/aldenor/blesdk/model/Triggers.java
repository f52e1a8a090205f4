/*
 * Groups the three kinds of triggers Gson reads from one JSON payload: badge, gate and sub-zone
 * triggers, each in its own list. Every list has a getter, a setter, a fluent replacement method
 * and an add method that appends one item and returns this for chaining. equals, hashCode and
 * toString work over all three lists.
 */
package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Triggers
 */

public class Triggers {
  /**
   * Gson can set this list to null if the payload sends null for it.
   */
  @SerializedName("badgages")
  private List<BadgageTrigger> badgages = new ArrayList<BadgageTrigger>();

  /**
   * Starts empty like the other lists, so add calls work on a freshly built object.
   */
  @SerializedName("portails")
  private List<PortailTrigger> portails = new ArrayList<PortailTrigger>();

  /**
   * Each entry is a SousZoneTrigger; ScanSousZone wraps one of these with the beacons it matches.
   */
  @SerializedName("sous_zones")
  private List<SousZoneTrigger> sousZones = new ArrayList<SousZoneTrigger>();

  public Triggers badgages(List<BadgageTrigger> badgages) {
    this.badgages = badgages;
    return this;
  }

  /**
   * Appends to whatever list is stored now; after setBadgages(null) or badgages(null) this throws
   * NullPointerException.
   */
  public Triggers addBadgagesItem(BadgageTrigger badgagesItem) {
    this.badgages.add(badgagesItem);
    return this;
  }

   /**
   * Get badgages
   * @return badgages
  **/
  public List<BadgageTrigger> getBadgages() {
    return badgages;
  }

  public void setBadgages(List<BadgageTrigger> badgages) {
    this.badgages = badgages;
  }

  /**
   * Keeps the caller's list reference, so addPortailsItem afterwards adds to the caller's list.
   */
  public Triggers portails(List<PortailTrigger> portails) {
    this.portails = portails;
    return this;
  }

  public Triggers addPortailsItem(PortailTrigger portailsItem) {
    this.portails.add(portailsItem);
    return this;
  }

   /**
   * Get portails
   * @return portails
  **/
  public List<PortailTrigger> getPortails() {
    return portails;
  }

  public void setPortails(List<PortailTrigger> portails) {
    this.portails = portails;
  }

  public Triggers sousZones(List<SousZoneTrigger> sousZones) {
    this.sousZones = sousZones;
    return this;
  }

  public Triggers addSousZonesItem(SousZoneTrigger sousZonesItem) {
    this.sousZones.add(sousZonesItem);
    return this;
  }

   /**
   * Get sousZones
   * @return sousZones
  **/
  public List<SousZoneTrigger> getSousZones() {
    return sousZones;
  }

  public void setSousZones(List<SousZoneTrigger> sousZones) {
    this.sousZones = sousZones;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Triggers triggers = (Triggers) o;
    // Two Triggers are equal only when all three lists hold equal elements in the same order.
    return Objects.equals(this.badgages, triggers.badgages) &&
        Objects.equals(this.portails, triggers.portails) &&
        Objects.equals(this.sousZones, triggers.sousZones);
  }

  @Override
  public int hashCode() {
    return Objects.hash(badgages, portails, sousZones);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Triggers {\n");
    
    sb.append("    badgages: ").append(toIndentedString(badgages)).append("\n");
    sb.append("    portails: ").append(toIndentedString(portails)).append("\n");
    sb.append("    sousZones: ").append(toIndentedString(sousZones)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Keeps toString working when Gson or a setter has left a list null.
    if (o == null) {
      return "null";
    }
    // Shifts every line after the first by four spaces so nested list output stays under its
    // label.
    return o.toString().replace("\n", "\n    ");
  }

}
