package com.brisazo.monarch.model;

import androidx.annotation.NonNull;

import java.io.Serializable;

import serialization.JsonName;
import serialization.Persisted;

public class CamStatus implements Serializable, Comparable<CamStatus> {

    @Persisted
    @JsonName("cameraId")
    private int cameraId;
    @Persisted
    @JsonName("manufacturer")
    private String manufacturer;
    @Persisted
    @JsonName("description")
    private String description;
    @Persisted
    @JsonName("duration")
    private int duration;
    @Persisted
    @JsonName("lastEvent")
    private int lastEvent;

    /**
     * Compares other against this, so sorting is descending by description. A null description
     * counts as "" and therefore sorts last.
     */
    @Override
    public int compareTo(@NonNull CamStatus other) {
        String dd = description != null ? description : "";
        String oo = other.description != null ? other.description : "";
        return oo.compareTo(dd);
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
