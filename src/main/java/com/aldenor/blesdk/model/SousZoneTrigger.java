/*
 * Holds one sub-zone trigger as Gson maps it from JSON: an id, a zone id, a list of beacon
 * configurations and two beacon-count thresholds. Each value has a getter, a setter and a fluent
 * method that sets it and returns the same object, so calls can be chained. equals, hashCode and
 * toString all read the same five fields.
 */
package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * SousZoneTrigger
 */
public class SousZoneTrigger {
  /**
   * The JSON key is "id" while the Java name is uuid; Gson maps by the annotation, so renaming the
   * field keeps the mapping.
   */
  @SerializedName("id")
  private String uuid = null;

  @SerializedName("version")
  private Integer version = null;

  @SerializedName("id_zone")
  private String idZone = null;

  /**
   * Starts as an empty list so addConfigBeaconsItem works on a new object; a JSON null,
   * configBeacons(null) or setConfigBeacons(null) replaces it with null.
   */
  @SerializedName("balise_configs")
  private List<BeaconConfig> configBeacons = new ArrayList<BeaconConfig>();

  /**
   * ScanSousZone compares its count of in-range beacons to this with >=, so 2 means at least two
   * beacons must be in range.
   */
  @SerializedName("nb_min_beacon_consider_in_range")
  private Integer nbMinBeaconConsiderInRange = null;

  /**
   * Used the same way for beacons out of range; a null value cannot be compared there.
   */
  @SerializedName("nb_min_beacon_consider_out_of_range")
  private Integer nbMinBeaconConsiderOutOfRange = null;

  public SousZoneTrigger uuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

   /**
   * Get uuid
   * @return uuid
  **/
  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public SousZoneTrigger idZone(String idZone) {
    this.idZone = idZone;
    return this;
  }

   /**
   * Get idZone
   * @return idZone
  **/
  public String getIdZone() {
    return idZone;
  }

  public void setIdZone(String idZone) {
    this.idZone = idZone;
  }

  /**
   * Stores the caller's list itself, not a copy, so later changes on either side are shared.
   */
  public SousZoneTrigger configBeacons(List<BeaconConfig> configBeacons) {
    this.configBeacons = configBeacons;
    return this;
  }

  /**
   * Adds to the current list in place, so the list must be non-null and must accept additions.
   */
  public SousZoneTrigger addConfigBeaconsItem(BeaconConfig configBeaconsItem) {
    this.configBeacons.add(configBeaconsItem);
    return this;
  }

   /**
   * Get configBeacons
   * @return configBeacons
  **/
  public List<BeaconConfig> getConfigBeacons() {
    return configBeacons;
  }

  public void setConfigBeacons(List<BeaconConfig> configBeacons) {
    this.configBeacons = configBeacons;
  }

  public SousZoneTrigger nbMinBeaconConsiderInRange(Integer nbMinBeaconConsiderInRange) {
    this.nbMinBeaconConsiderInRange = nbMinBeaconConsiderInRange;
    return this;
  }

   /**
   * Get nbMinBeaconConsiderInRange
   * @return nbMinBeaconConsiderInRange
  **/
  public Integer getNbMinBeaconConsiderInRange() {
    return nbMinBeaconConsiderInRange;
  }

  public void setNbMinBeaconConsiderInRange(Integer nbMinBeaconConsiderInRange) {
    this.nbMinBeaconConsiderInRange = nbMinBeaconConsiderInRange;
  }

  public SousZoneTrigger nbMinBeaconConsiderOutOfRange(Integer nbMinBeaconConsiderOutOfRange) {
    this.nbMinBeaconConsiderOutOfRange = nbMinBeaconConsiderOutOfRange;
    return this;
  }

   /**
   * Get nbMinBeaconConsiderOutOfRange
   * @return nbMinBeaconConsiderOutOfRange
  **/
  public Integer getNbMinBeaconConsiderOutOfRange() {
    return nbMinBeaconConsiderOutOfRange;
  }

  public void setNbMinBeaconConsiderOutOfRange(Integer nbMinBeaconConsiderOutOfRange) {
    this.nbMinBeaconConsiderOutOfRange = nbMinBeaconConsiderOutOfRange;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SousZoneTrigger sousZoneTrigger = (SousZoneTrigger) o;
    // Lists are compared with Objects.equals, so both element order and each element's own equals
    // matter.
    return Objects.equals(this.uuid, sousZoneTrigger.uuid) &&
        Objects.equals(this.idZone, sousZoneTrigger.idZone) &&
        Objects.equals(this.configBeacons, sousZoneTrigger.configBeacons) &&
        Objects.equals(this.nbMinBeaconConsiderInRange, sousZoneTrigger.nbMinBeaconConsiderInRange) &&
        Objects.equals(this.nbMinBeaconConsiderOutOfRange, sousZoneTrigger.nbMinBeaconConsiderOutOfRange);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uuid, idZone, configBeacons, nbMinBeaconConsiderInRange, nbMinBeaconConsiderOutOfRange);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SousZoneTrigger {\n");
    
    sb.append("    uuid: ").append(toIndentedString(uuid)).append("\n");
    sb.append("    idZone: ").append(toIndentedString(idZone)).append("\n");
    sb.append("    configBeacons: ").append(toIndentedString(configBeacons)).append("\n");
    sb.append("    nbMinBeaconConsiderInRange: ").append(toIndentedString(nbMinBeaconConsiderInRange)).append("\n");
    sb.append("    nbMinBeaconConsiderOutOfRange: ").append(toIndentedString(nbMinBeaconConsiderOutOfRange)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // Indents nested multi-line output, e.g. "a\nb" becomes "a\n    b", so inner objects line up
    // under their field name.
    return o.toString().replace("\n", "\n    ");
  }

}
