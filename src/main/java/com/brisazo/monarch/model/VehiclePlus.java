/*
 * Pairs a stored Vehicle with travel distance and duration figures and orders instances by
 * distance. Name, id, type and driver lookups are forwarded to the wrapped vehicle. Gson fills the
 * exposed fields, while absoluteDistance is set only through its setter and is kept apart from
 * distance.
 */
package com.brisazo.monarch.model;

import androidx.annotation.NonNull;

import com.brisazo.monarch.sugarModel.Vehicle;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class VehiclePlus implements Comparable<VehiclePlus>, Serializable {

    @Expose
    @SerializedName("vehicle")
    private Vehicle vehicle;
    @Expose
    @SerializedName("distance")
    private long distance;
    @Expose
    @SerializedName("distanceText")
    private String distanceText;
    @Expose
    @SerializedName("duration")
    private long duration;
    @Expose
    @SerializedName("durationText")
    private String durationText;
    @Expose
    @SerializedName("startPosition")
    private transient LatLng startPosition;

    private double absoluteDistance;

    @Override
    public int compareTo(@NonNull VehiclePlus other) {
        // Sorts ascending by distance: 1200 comes before 3500, and equal distances return 0.
        return Long.valueOf(this.distance).compareTo(other.distance);
    }

    public double getAbsoluteDistance() {
        return absoluteDistance;
    }

    public String getDistanceText() {
        return distanceText;
    }

    /**
     * This and the other forwarding getters dereference vehicle, so they throw
     * NullPointerException until a vehicle is present.
     */
    public String getDriverName() {
        return vehicle.getDriverName();
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public int getVehicleId() {
        return vehicle.getVehicleId();
    }

    public String getVehicleName() {
        return vehicle.getVehicleName();
    }

    public int getVehicleType() {
        return vehicle.getVehicleType();
    }

    public void setAbsoluteDistance(double absoluteDistance) {
        this.absoluteDistance = absoluteDistance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public void setDistanceText(String distanceText) {
        this.distanceText = distanceText;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }
}
