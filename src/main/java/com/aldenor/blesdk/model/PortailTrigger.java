/*
 * Gson-mapped portal trigger: its id, version, zone, next portal id, a list of beacon configs, two
 * beacon-count thresholds, a sample count for RSSI averaging and a sortie flag. BleScan wraps each
 * instance in a ScanPortail and registers it under every beacon id in the config list. Chainable
 * setters return this, and equals, hashCode and toString cover all nine fields.
 */
package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PortailTrigger {
    /**
     * JSON key id is stored in a field named uuid.
     */
    @SerializedName("id")
    private String uuid = null;
    /**
     * No getter or setter exists for version; it is read only by equals, hashCode and toString.
     */
    @SerializedName("version")
    private Integer version = null;
    @SerializedName("id_zone")
    private String idZone = null;
    @SerializedName("id_next_portail")
    private String uuidNextPortail = null;
    @SerializedName("balise_configs")
    private List<BeaconConfig> configBeacons = new ArrayList<BeaconConfig>();
    @SerializedName("nb_min_beacon_consider_in_range")
    private Integer nbMinBeaconConsiderInRange = null;
    @SerializedName("nb_min_beacon_consider_out_of_range")
    private Integer nbMinBeaconConsiderOutOfRange = null;
    @SerializedName("nb_samples_rssi_average")
    private Integer nbSamplesRssiAverage = null;
    /**
     * Boxed Boolean, so it has three states: true, false, or null when the key is absent.
     */
    @SerializedName("sortie")
    private Boolean sortie = null;

    public PortailTrigger uuid(String uuid) {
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

    public PortailTrigger idZone(String idZone) {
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

    public PortailTrigger uuidNextPortail(String uuidNextPortail) {
        this.uuidNextPortail = uuidNextPortail;
        return this;
    }

    /**
     * Get uuidNextPortail
     * @return uuidNextPortail


   **/

    public String getUuidNextPortail() {
        return uuidNextPortail;
    }

    public void setUuidNextPortail(String uuidNextPortail) {
        this.uuidNextPortail = uuidNextPortail;
    }

    /**
     * Stores the given list itself, not a copy, so later calls to addConfigBeaconsItem add to the
     * caller's list. If null is passed, the next add throws NullPointerException.
     */
    public PortailTrigger configBeacons(List<BeaconConfig> configBeacons) {
        this.configBeacons = configBeacons;
        return this;
    }

    public PortailTrigger addConfigBeaconsItem(BeaconConfig configBeaconsItem) {
        // Appends without checking for duplicates; a beacon id that appears twice maps to the same
        // ScanPortail in BleScan.
        this.configBeacons.add(configBeaconsItem);
        return this;
    }

    /**
     * Get configBeacons
     * @return configBeacons


   **/

    public List<BeaconConfig> getConfigBeacons() {
        // Returns the live list, so changes made by the caller are seen by this object.
        return configBeacons;
    }

    public void setConfigBeacons(List<BeaconConfig> configBeacons) {
        this.configBeacons = configBeacons;
    }

    public PortailTrigger nbMinBeaconConsiderInRange(Integer nbMinBeaconConsiderInRange) {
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

    public PortailTrigger nbMinBeaconConsiderOutOfRange(Integer nbMinBeaconConsiderOutOfRange) {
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

    public PortailTrigger nbSamplesRssiAverage(Integer nbSamplesRssiAverage) {
        this.nbSamplesRssiAverage = nbSamplesRssiAverage;
        return this;
    }

    /**
     * Get nbSamplesRssiAverage
     * @return nbSamplesRssiAverage


   **/

    public Integer getNbSamplesRssiAverage() {
        return nbSamplesRssiAverage;
    }

    public void setNbSamplesRssiAverage(Integer nbSamplesRssiAverage) {
        this.nbSamplesRssiAverage = nbSamplesRssiAverage;
    }

    public PortailTrigger sortie(Boolean sortie) {
        this.sortie = sortie;
        return this;
    }

    /**
     * Get sortie
     * @return sortie


   **/

    public Boolean getSortie() {
        return sortie;
    }

    public void setSortie(Boolean sortie) {
        this.sortie = sortie;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PortailTrigger portailTrigger = (PortailTrigger) o;
        // configBeacons is compared element by element in order through BeaconConfig.equals, which
        // ignores target; the same configs in another order are not equal.
        return Objects.equals(this.uuid, portailTrigger.uuid) &&
                Objects.equals(this.version, portailTrigger.version) &&
                Objects.equals(this.idZone, portailTrigger.idZone) &&
                Objects.equals(this.uuidNextPortail, portailTrigger.uuidNextPortail) &&
                Objects.equals(this.configBeacons, portailTrigger.configBeacons) &&
                Objects.equals(this.nbMinBeaconConsiderInRange, portailTrigger.nbMinBeaconConsiderInRange) &&
                Objects.equals(this.nbMinBeaconConsiderOutOfRange, portailTrigger.nbMinBeaconConsiderOutOfRange) &&
                Objects.equals(this.nbSamplesRssiAverage, portailTrigger.nbSamplesRssiAverage) &&
                Objects.equals(this.sortie, portailTrigger.sortie);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares; the list hash depends on element
        // order.
        return Objects.hash(uuid, version, idZone, uuidNextPortail, configBeacons, nbMinBeaconConsiderInRange, nbMinBeaconConsiderOutOfRange, nbSamplesRssiAverage, sortie);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class PortailTrigger {\n");
        
        sb.append("    uuid: ").append(toIndentedString(uuid)).append("\n");
        sb.append("    version: ").append(toIndentedString(version)).append("\n");
        sb.append("    idZone: ").append(toIndentedString(idZone)).append("\n");
        sb.append("    uuidNextPortail: ").append(toIndentedString(uuidNextPortail)).append("\n");
        // The nested list text is indented by toIndentedString, so each embedded line break gains
        // four spaces.
        sb.append("    configBeacons: ").append(toIndentedString(configBeacons)).append("\n");
        sb.append("    nbMinBeaconConsiderInRange: ").append(toIndentedString(nbMinBeaconConsiderInRange)).append("\n");
        sb.append("    nbMinBeaconConsiderOutOfRange: ").append(toIndentedString(nbMinBeaconConsiderOutOfRange)).append("\n");
        sb.append("    nbSamplesRssiAverage: ").append(toIndentedString(nbSamplesRssiAverage)).append("\n");
        sb.append("    sortie: ").append(toIndentedString(sortie)).append("\n");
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
        // Every line after the first gains four spaces of indent, and null prints as the text
        // null.
        return o.toString().replace("\n", "\n    ");
    }
}
