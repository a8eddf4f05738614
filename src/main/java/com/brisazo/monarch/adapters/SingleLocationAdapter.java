/*
 * Lists the locations of one group under a caller-given title, with search enabled; both the rows
 * and the add button open the nested map screen. loadData queries by the fixed group name and the
 * current search text and passes the result to MapUtils.ListReplacer, with the public locations
 * list as target. Binding and clicks index that list with header-free positions.
 */
package com.brisazo.monarch.adapters;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.model.AccessControl;
import com.brisazo.monarch.sugarModel.GroupLocation;
import com.brisazo.monarch.sugarModel.SingleLocation;

import app.fleet.MapUtils;
import app.fleet.ScreenType;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerAdapter responsible for assigning data into cards for specific locations
 */
public class SingleLocationAdapter extends SectionedListAdapter {
    public List<SingleLocation> locations = new ArrayList<>();
    private final String groupName;

    public SingleLocationAdapter(String groupName, String title) {
        // The add button row exists only when AccessControl grants Edit_Locations; a blank title
        // means no header.
        super(false, title, AccessControl.hasAccessControl(AccessControl.Edit_Locations), true, false);
        this.groupName = groupName;
    }

    @Override
    public void loadData(String searchText) {
        // searchText can be blank, or null after search was closed with a non-blank query.
        List<SingleLocation> locations = SingleLocation.getByGroupName(groupName, searchText);
        new MapUtils.ListReplacer<SingleLocation>(this, hasHeader, hasAddButton).execute(locations, this.locations);
    }

    @Override
    protected void onAddButtonClick(View v) {
        Bundle args = new Bundle();
        // Adding passes only the group name, keyed by the GroupLocation class name, whereas
        // opening a row passes LOCATION_ID instead.
        args.putString(GroupLocation.class.getName(), groupName);

        NavigationActivity.changeFragment(v.getContext(), ScreenType.NESTED_MAP, args);
    }

    @Override
    public void onBindItem(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = ((ItemViewHolder) holder);
        SingleLocation location = locations.get(position);
        itemHolder.titleView.setText(location.getName());
        // getItemCount includes the header and button rows, not just the locations.
        MapUtils.setCardMargins(itemHolder, false, getItemCount());
    }

    @Override
    public void onItemClick(View v, int position) {
        Bundle args = new Bundle();
        SingleLocation location = locations.get(position);
        args.putInt("LOCATION_ID", location.getLocationId());
        NavigationActivity.changeFragment(v.getContext(), ScreenType.NESTED_MAP, args);
    }

    @Override
    public int getItemCount() {
        if (locations == null) {
            return super.getItemCount();
        }
        // For example, 4 locations with a header and an add button give 6 rows, with the button
        // last.
        return locations.size() + super.getItemCount();
    }
}
