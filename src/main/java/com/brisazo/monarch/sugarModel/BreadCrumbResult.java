/*
 * Gson page of breadcrumbs holding a count and the breadCrumbs list. Both are exposed through the
 * getCount and getList overrides, so code written against SugarRecordComparable.Collection can
 * read them. The count comes from JSON and is not derived from the list size.
 */
package com.brisazo.monarch.sugarModel;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class BreadCrumbResult extends SugarRecordComparable.Collection implements Serializable {

    @Expose
    @SerializedName("count")
    private int count;

    @Override
    public int getCount() {
        return count;
    }

    @Expose
    @SerializedName("breadCrumbs")
    private List<Breadcrumb> list;

    @Override
    public List<Breadcrumb> getList() {
        return list;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setList(List<Breadcrumb> list) {
        this.list = list;
    }
}
