/*
 * Lists drivers by giving RecyclerRefreshFragment a driver adapter, the driver item kind and the
 * driver loader id. The loader built here reads stored drivers and takes its continuous-download
 * interval from the UPDATE_TIME preference. It fetches driver containers for the current group
 * using the access token.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.adapters.DriverListAdapter;
import com.brisazo.monarch.adapters.SectionedListAdapter;
import com.brisazo.monarch.loaders.CollectionLoader;
import com.brisazo.monarch.loaders.DownloadingLoader;
import com.brisazo.monarch.sugarModel.DriverSugar;

import java.util.List;

import app.network.ApiClient;
import app.fleet.AssetGroupStore;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;
import retrofit2.Call;

/**
 * Class for listing drivers
 */
public class DriverListFragment extends RecyclerRefreshFragment {
    @Override
    public String getTitle(Context context) {
        // Return the desired title for the fragment
        return context.getResources().getString(R.string.drivers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The static compareByRating flag is cleared each time the view is created, before the
        // superclass builds the list.
        DriverSugar.compareByRating = false;
        return super.onCreateView(inflater, container, bundle);
    }

    @Override
    protected SectionedListAdapter createAdapter() {
        return new DriverListAdapter(getActivity());
    }

    @Override
    protected ItemSelectionListener.ItemKind getDataType() {
        return ItemSelectionListener.ItemKind.DRIVERS;
    }

    @Override
    protected int getLoaderId() {
        return DownloadingLoader.DRIVER_LOADER;
    }

    @Override
    protected CollectionLoader createLoader(Bundle args) {
        return new CollectionLoader(getActivity(), getDataType()) {
            @Override
            protected float getDownloadingContinuouslyInterval() {
                // An int preference widened to float, 5 when UPDATE_TIME is unset.
                return MonarchApplication.getPreferences(DriverListFragment.this.getActivity()).getInt("UPDATE_TIME", 5);
            }

            @Override
            protected boolean checkDoubledRecordsFlag() {
                // With no stored drivers the flag check returns false without asking the
                // superclass.
                if (!MapUtils.isEmptyCollection(DriverSugar.getAll())) {
                    return super.checkDoubledRecordsFlag();
                } else {
                    return false;
                }
            }

            @Override
            protected List getOldListOfAllElements() {
                return DriverSugar.getAll();
            }

            @Override
            public Call getCall(int skip, int take) {
                // The skip and take arguments are not used. Skip is fixed at 0 and take is the
                // value from AssetGroupStore.getDriversId plus 200, so an id of 50 asks for 250.
                return ApiClient.getMonarchApi().getDriverContainers(
                        0,
                        AssetGroupStore.getDriversId().intValue() + 200,
                        String.valueOf(AssetGroupStore.getEffectiveGroupId()),
                        MonarchApplication.getAccessToken());
            }
        };
    }
}
