/*
 * Gson-mapped holder for a driver list response: the JSON "count" and "driverData" keys fill count
 * and list, which the two getters hand to SugarRecordComparable.Collection callers.
 */
package com.brisazo.monarch.sugarModel;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverContener extends SugarRecordComparable.Collection<DriverSugar> implements Serializable
{
    @SerializedName("count")
    @Expose
    private int            count;
    /**
     * Stays null when the response has no "driverData" key, since Gson leaves absent fields at
     * their defaults.
     */
    @SerializedName("driverData")
    @Expose
    private List<DriverSugar> list;

    /**
     * @return The count
     */
    @Override
    public int getCount ()
    {
        return count;
    }

    /**
     * @return The list
     */
    @Override
    public List<DriverSugar> getList ()
    {
        return list;
    }

    /**
     * @param count The count
     */
    public void setCount (int count)
    {
        this.count = count;
    }

    /**
     * @param list The list
     */
    public void setList (List<DriverSugar> list)
    {
        this.list = list;
    }

}
