package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * A badging device read from JSON by Gson. BleScan maps the id of its one beacon to a ScanBadgage.
 */
public class BadgageTrigger {
    @SerializedName("id")
    private String uuid = null;
    @SerializedName("id_dispositif")
    private String idDispositif = null;
    @SerializedName("balise_config")
    private BeaconConfig configBeacon = null;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getIdDispositif() {
        return idDispositif;
    }

    public void setIdDispositif(String idDispositif) {
        this.idDispositif = idDispositif;
    }

    public BeaconConfig getConfigBeacon() {
        return configBeacon;
    }

    public void setConfigBeacon(BeaconConfig configBeacon) {
        this.configBeacon = configBeacon;
    }
}
