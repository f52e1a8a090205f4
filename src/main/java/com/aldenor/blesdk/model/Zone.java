package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A zone of the site read from the zones JSON by Gson. A zone with a parent id is a sub-zone.
 */
public class Zone {
    @SerializedName("id")
    private String id = null;
    @SerializedName("id_parent")
    private String idParent = null;
    @SerializedName("subzones")
    private List<String> subzones = new ArrayList<String>();

    public String getId() {
        return id;
    }

    public String getIdParent() {
        return idParent;
    }

    public List<String> getSubzones() {
        return subzones;
    }
}
