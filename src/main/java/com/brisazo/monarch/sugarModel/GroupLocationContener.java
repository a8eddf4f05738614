/*
 * Holds one page of location groups as parsed from JSON, the "count" value and the "groups" array,
 * and supplies a paged loader that fetches such pages from the Monarch API with the current access
 * token. The loader compares new pages against all groups already stored locally.
 */
package com.brisazo.monarch.sugarModel;

import android.content.Context;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.loaders.CollectionLoader;
import app.network.ApiClient;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;
import retrofit2.Call;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupLocationContener extends SugarRecordComparable.Collection {
    @Expose
    @SerializedName("count")
    private int count;

    @Expose
    @SerializedName("groups")
    private List<GroupLocation> list;

    public static CollectionLoader getLoader(Context context) {
        // Each override below is called by CollectionLoader; page and pageLength are forwarded
        // unchanged to the getGroups request.
        return new CollectionLoader(context, ItemSelectionListener.ItemKind.LOCATION_GROUP_CONTENER) {

            @Override
            public Call getCall(int page, int pageLength) {
                return ApiClient.getMonarchApi().getGroups(page, pageLength, MonarchApplication.getAccessToken());
            }

            @Override
            protected List getOldListOfAllElements() {
                return GroupLocation.getAll();
            }

            @Override
            protected boolean checkDoubledRecordsFlag() {
                // Duplicate checking is only requested when some groups are already stored; with
                // an empty table this returns false without consulting the parent flag.
                return !MapUtils.isEmptyCollection(GroupLocation.getAll()) && super.checkDoubledRecordsFlag();
            }

            @Override
            protected float getDownloadingContinuouslyInterval() {
                // The "UPDATE_TIME" preference defaults to 5 when unset, and the stored int is
                // widened to float.
                return MonarchApplication.getPreferences(context).getInt("UPDATE_TIME", 5);
            }

        };
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public List<GroupLocation> getList() {
        return list;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setList(List<GroupLocation> list) {
        this.list = list;
    }


}
