/*
 * Gson-mapped settings for one beacon inside a trigger: the beacon id, a target and four RSSI
 * values. The model offers chainable setters that return this and plain setters that return
 * nothing. BleScan reads getIdBeacon to key its trigger maps, and equality covers every field
 * except target.
 */
package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class BeaconConfig {
    /**
     * JSON key balise_id; this value is the key under which BleScan stores scan objects.
     */
    @SerializedName("balise_id")
    private String idBeacon = null;
    /**
     * No SerializedName, so Gson reads the JSON key target. This field is left out of equals and
     * hashCode.
     */
    private String target = null;
    @SerializedName("rssi_in")
    private Integer rssiIn = null;
    @SerializedName("rssi_in_count")
    private Integer rssiInCount = null;
    @SerializedName("rssi_out")
    private Integer rssiOut = null;
    @SerializedName("rssi_out_count")
    private Integer rssiOutCount = null;

    /**
     * Despite its parameter name, this chainable setter writes idBeacon.
     */
    public BeaconConfig uuidBeacon(String uuidBeacon) {
        this.idBeacon = uuidBeacon;
        return this;
    }

    /**
     * Get idBeacon
     * @return idBeacon


   **/

    public String getIdBeacon() {
        return idBeacon;
    }

    public void setIdBeacon(String idBeacon) {
        this.idBeacon = idBeacon;
    }

    public BeaconConfig rssiIn(Integer rssiIn) {
        this.rssiIn = rssiIn;
        return this;
    }

    /**
     * Get rssiIn
     * @return rssiIn


   **/

    public Integer getRssiIn() {
        return rssiIn;
    }

    public void setRssiIn(Integer rssiIn) {
        this.rssiIn = rssiIn;
    }

    public BeaconConfig rssiInCount(Integer rssiInCount) {
        this.rssiInCount = rssiInCount;
        return this;
    }

    /**
     * Get rssiInCount
     * @return rssiInCount


   **/

    public Integer getRssiInCount() {
        return rssiInCount;
    }

    public void setRssiInCount(Integer rssiInCount) {
        this.rssiInCount = rssiInCount;
    }

    public BeaconConfig rssiOut(Integer rssiOut) {
        this.rssiOut = rssiOut;
        return this;
    }

    /**
     * Get rssiOut
     * @return rssiOut


   **/

    public Integer getRssiOut() {
        return rssiOut;
    }

    public void setRssiOut(Integer rssiOut) {
        this.rssiOut = rssiOut;
    }

    public BeaconConfig rssiOutCount(Integer rssiOutCount) {
        this.rssiOutCount = rssiOutCount;
        return this;
    }

    /**
     * Get rssiOutCount
     * @return rssiOutCount


   **/

    public Integer getRssiOutCount() {
        return rssiOutCount;
    }

    public void setRssiOutCount(Integer rssiOutCount) {
        this.rssiOutCount = rssiOutCount;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        // The getClass test makes an instance of a subclass never equal to a BeaconConfig.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BeaconConfig beaconConfig = (BeaconConfig) o;
        // Two configs that differ only in target compare equal.
        return Objects.equals(this.idBeacon, beaconConfig.idBeacon) &&
                Objects.equals(this.rssiIn, beaconConfig.rssiIn) &&
                Objects.equals(this.rssiInCount, beaconConfig.rssiInCount) &&
                Objects.equals(this.rssiOut, beaconConfig.rssiOut) &&
                Objects.equals(this.rssiOutCount, beaconConfig.rssiOutCount);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects share a hash.
        return Objects.hash(idBeacon,rssiIn, rssiInCount, rssiOut, rssiOutCount);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconConfig {\n");
        
        // The id is printed under the label uuidBeacon.
        sb.append("    uuidBeacon: ").append(toIndentedString(idBeacon)).append("\n");
        sb.append("    target: ").append(toIndentedString(target)).append("\n");
        sb.append("    rssiIn: ").append(toIndentedString(rssiIn)).append("\n");
        sb.append("    rssiInCount: ").append(toIndentedString(rssiInCount)).append("\n");
        sb.append("    rssiOut: ").append(toIndentedString(rssiOut)).append("\n");
        sb.append("    rssiOutCount: ").append(toIndentedString(rssiOutCount)).append("\n");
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
        // Indents the continuation lines of multi-line values. For example, a\nb becomes a\n    b,
        // and null becomes the text null.
        return o.toString().replace("\n", "\n    ");
    }
}
