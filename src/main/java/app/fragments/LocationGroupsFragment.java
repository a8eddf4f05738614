/*
 * Lists location groups by giving the shared list-refresh base its title, a GroupLocationAdapter,
 * the LOCATION_GROUP_CONTENER data kind and loader id, and a loader built by
 * GroupLocationContener.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;

import com.brisazo.monarch.R;
import com.brisazo.monarch.adapters.GroupLocationAdapter;
import com.brisazo.monarch.adapters.SectionedListAdapter;
import com.brisazo.monarch.loaders.DownloadingLoader;
import com.brisazo.monarch.sugarModel.GroupLocationContener;

import app.fleet.ItemSelectionListener;

public class LocationGroupsFragment extends RecyclerRefreshFragment  {
    @Override
    public String getTitle(Context context) {
        return context.getResources().getString(R.string.location_groups);
    }

    @Override
    protected SectionedListAdapter createAdapter() {
        return new GroupLocationAdapter(getActivity());
    }

    @Override
    protected ItemSelectionListener.ItemKind getDataType() {
        return ItemSelectionListener.ItemKind.LOCATION_GROUP_CONTENER;
    }

    @Override
    protected DownloadingLoader createLoader(Bundle args) {
        // The loader comes ready-made from GroupLocationContener.getLoader rather than being
        // defined inline, and args is not used.
        return GroupLocationContener.getLoader(getActivity());
    }

    @Override
    protected int getLoaderId() {
        return DownloadingLoader.LOCATION_GROUP_CONTENER_LOADER;
    }
}
