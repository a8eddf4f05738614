/*
 * Same holder as DriverContener for responses that put the drivers under a "drivers" key instead
 * of "driverData"; count still comes from "count".
 */
package com.brisazo.monarch.sugarModel;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverContenerGroups extends SugarRecordComparable.Collection<DriverSugar> implements Serializable
{
    @SerializedName("count")
    @Expose
    private int            count;
    /**
     * Stays null when the response has no "drivers" key, since Gson leaves absent fields at their
     * defaults.
     */
    @SerializedName("drivers")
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
