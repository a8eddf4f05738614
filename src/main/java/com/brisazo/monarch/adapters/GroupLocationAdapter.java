/*
 * Shows location groups, each with its item count, in a searchable list under a header; tapping a
 * group opens the list of its locations. loadData filters by the search text when it is not blank
 * and hands the result to MapUtils.ListReplacer, with the public groups list as target. Binding
 * and clicks read that list by header-free index, and the rows use the base ItemViewHolder.
 */
package com.brisazo.monarch.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.sugarModel.GroupLocation;

import app.fleet.MapUtils;
import app.fleet.ScreenType;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerAdapter responsible for assigning data into cards for grouping locations
 */
public class GroupLocationAdapter extends SectionedListAdapter {

    public List<GroupLocation> groups = new ArrayList<>();
    private final Activity activity;

    public GroupLocationAdapter(Activity activity) {
        // showCount true makes each row's count view visible, and searchable true adds the search
        // controls; there is no add button and no sorting.
        super(true, activity.getString(R.string.location_groups), false, true, false);
        this.activity = activity;
    }

    @Override
    public void loadData(String searchText) {
        List<GroupLocation> group;
        if (MapUtils.isBlank(searchText)) {
            group = GroupLocation.getAll();
        } else {
            group = GroupLocation.getByGroupString(searchText);
        }
        new MapUtils.ListReplacer<GroupLocation>(this, hasHeader, hasAddButton).execute(group, this.groups);
    }

    @Override
    public void onBindItem(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = ((ItemViewHolder) holder);
        GroupLocation group = groups.get(position);
        itemHolder.titleView.setText(group.getName());
        // Whatever getCount() returns is rendered through toString.
        itemHolder.countView.setText(group.getCount().toString());
        MapUtils.setCardMargins(itemHolder, false, getItemCount());
    }

    @Override
    public void onItemClick(View v, int position) {
        Bundle arguments = new Bundle();
        // The group's name, not a numeric id, identifies it to the next screen.
        arguments.putString("LOCATION_GROUP_ID", groups.get(position).getName());
        NavigationActivity.changeFragment(v.getContext(), ScreenType.LOCATIONS_LIST, arguments);
    }

    @Override
    public int getItemCount() {
        if (groups == null) {
            return super.getItemCount();
        }
        return groups.size() + super.getItemCount();
    }

    @Override
    protected void onAddButtonClick(View v) {
        // This opens the new-group dialog; after a save, reload re-runs loadData with the current
        // search text.
        GroupLocation.showNewGroupDialog(activity, null, new GroupLocation.OnGroupDialogSaveListener() {
            @Override
            public void onGroupSaved(GroupLocation location) {
                reload();
            }
        });
    }
}
