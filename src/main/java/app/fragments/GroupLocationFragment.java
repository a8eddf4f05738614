/*
 * Lists the single locations of one location group, which is named by the LOCATION_GROUP_ID
 * argument. The group id read at view creation feeds the title, the adapter and the ItemLoader.
 * That loader's call fetches the group from the API and repeats on the UPDATE_TIME interval, and
 * the stored locations of that group serve as its old list.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.network.ApiClient;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.adapters.SectionedListAdapter;
import com.brisazo.monarch.adapters.SingleLocationAdapter;
import com.brisazo.monarch.loaders.DownloadingLoader;
import com.brisazo.monarch.loaders.ItemLoader;
import com.brisazo.monarch.sugarModel.SingleLocation;

import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;

import java.util.List;

import retrofit2.Call;

public class GroupLocationFragment extends RecyclerRefreshFragment  {


    private String groupId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null here, and groupId is assigned before super.onCreateView
        // runs.
        groupId = getArguments().getString("LOCATION_GROUP_ID");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getTitle(Context context) {
        // Without a group id the title is an empty string rather than a label containing a null
        // name.
        if(groupId == null)
            return "";

        return context.getString(R.string.location_groups) + ": " + MapUtils.wrapAccentColor(context, groupId);
    }

    @Override
    protected SectionedListAdapter createAdapter() {
        return  new SingleLocationAdapter(groupId, getTitle(getActivity()));
    }

    @Override
    protected ItemSelectionListener.ItemKind getDataType() {
        return ItemSelectionListener.ItemKind.GROUP_LOCATION;
    }

    @Override
    protected int getLoaderId() {
        return DownloadingLoader.LOCATION_GROUP_LOADER;
    }

    @Override
    protected ItemLoader createLoader(Bundle args) {


        return new ItemLoader(getActivity(), getDataType()) {

            @Override
            public Call getCall() {
                return ApiClient.getMonarchApi().getGroup(groupId, MonarchApplication.getAccessToken());
            }

            @Override
            protected float getDownloadingContinuouslyInterval() {
                // Unlike the breadcrumb freshener, this returns the raw UPDATE_TIME value (default
                // 5) with no factor applied.
                return MonarchApplication.getPreferences(getActivity()).getInt("UPDATE_TIME", 5);
            }

            @Override
            protected List getOldListOfAllElements() {
                // Stored locations are looked up by groupId, with null passed as the second
                // argument.
                return SingleLocation.getByGroupName(groupId, null);
            }
        };
    }

}
