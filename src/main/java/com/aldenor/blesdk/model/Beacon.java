/*
 * Holds one beacon entry of the beacons JSON. Each field is bound to the JSON key named in its
 * @SerializedName. A key absent from the entry leaves the field at its initial value, which is
 * null for every field but photos. The setters let code fill a Beacon without JSON.
 */
package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A beacon of the site, read from the beacons JSON by Gson. BleScanService matches its uuid,
 * major and minor against each advertisement and reports its id.
 */
public class Beacon {
    /**
     * The name reported for a sighting; Site.beacons gives each beacon the id B followed by its
     * minor, such as B3 for minor 3.
     */
    @SerializedName("id")
    private String id = null;
    @SerializedName("uuid")
    private String uuid = null;
    /**
     * Boxed, like minor, refreshRate and txPowerLevel, so an entry without the key leaves null
     * rather than 0.
     */
    @SerializedName("major")
    private Integer major = null;
    @SerializedName("minor")
    private Integer minor = null;
    @SerializedName("configured_with_mac")
    private String configuredWithMac = null;
    @SerializedName("description")
    private String description = null;
    @SerializedName("modele")
    private String modele = null;
    /**
     * Starts as an empty list rather than null.
     */
    @SerializedName("photos")
    private List<String> photos = new ArrayList<String>();
    @SerializedName("position")
    private String position = null;
    @SerializedName("refresh_rate")
    private Integer refreshRate = null;
    @SerializedName("tx_power_level")
    private Integer txPowerLevel = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public String getConfiguredWithMac() {
        return configuredWithMac;
    }

    public void setConfiguredWithMac(String configuredWithMac) {
        this.configuredWithMac = configuredWithMac;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getModele() {
        return modele;
    }

    public void setModele(String modele) {
        this.modele = modele;
    }

    /**
     * Returns the stored list itself, so changes made through it show in this beacon.
     */
    public List<String> getPhotos() {
        return photos;
    }

    /**
     * Keeps the given reference, not a copy.
     */
    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Integer getRefreshRate() {
        return refreshRate;
    }

    public void setRefreshRate(Integer refreshRate) {
        this.refreshRate = refreshRate;
    }

    public Integer getTxPowerLevel() {
        return txPowerLevel;
    }

    public void setTxPowerLevel(Integer txPowerLevel) {
        this.txPowerLevel = txPowerLevel;
    }
}
