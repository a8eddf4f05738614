/*
 * Sugar ORM record, also Serializable, that Gson fills from JSON with a vehicle and its breadcrumb
 * list under the names given in SerializedName, with a getter and setter for each.
 */
package com.brisazo.monarch.sugarModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.List;

public class UpdatedVehicle extends SugarRecord implements Serializable {
    @Expose
    @SerializedName("breadCrumbs")
    private List<Breadcrumb> breadCrumbs;

    @Expose
    @SerializedName("vehicle")
    public Vehicle vehicle;

    public List<Breadcrumb> getBreadCrumbs() {
        return breadCrumbs;
    }

    public Vehicle getVehicle () {
        return vehicle;
    }

    public void setBreadCrumbs(List<Breadcrumb> list) {
        breadCrumbs = list;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }
}
