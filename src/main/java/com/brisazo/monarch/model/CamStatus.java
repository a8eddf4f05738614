/*
 * Camera status entry read from JSON by Gson, Serializable so it can be passed along whole, with a
 * natural order based on its description.
 */
package com.brisazo.monarch.model;

import androidx.annotation.NonNull;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class CamStatus implements Serializable, Comparable<CamStatus> {

    @Expose
    @SerializedName("cameraId")
    private int cameraId;
    @Expose
    @SerializedName("manufacturer")
    private String manufacturer;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("duration")
    private int duration;
    @Expose
    @SerializedName("lastEvent")
    private int lastEvent;

    @Override
    public int compareTo(@NonNull CamStatus other) {
        // A null description on either side counts as "" so the comparison cannot throw.
        String ownDescription = description != null ? description : "";
        String otherDescription = other.description != null ? other.description : "";
        // Comparing other against this sorts descending: "Yard" comes before "Gate", and a null or
        // empty description sorts last.
        return otherDescription.compareTo(ownDescription);
    }

    public int getCameraId() {
        return cameraId;
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }
}
