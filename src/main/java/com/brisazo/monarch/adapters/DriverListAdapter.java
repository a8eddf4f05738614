/*
 * Lists drivers from DriverSugar.getAll() under a titled header with sort buttons, using
 * SectionedListAdapter's layout of header, data rows and optional button. loadData fills the
 * public drivers list through MapUtils.ListReplacer, and onBindItem, onItemClick and getItemCount
 * all index that list with header-free positions. The two sort hooks are fired from the base
 * header's sort buttons. They reorder the list in place and share the static
 * DriverSugar.compareByRating flag. Driver rows get view type 3, so the base onCreateViewHolder
 * returns null for them and this class inflates a DriverViewHolder instead.
 */
package com.brisazo.monarch.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.sugarModel.DriverSugar;

import app.fleet.MapUtils;
import app.fleet.ScreenType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerAdapter responsible for assigning data into cards for driver
 * Sorts drivers alphabetically and by rating
 */
public class DriverListAdapter extends SectionedListAdapter {
    private static final String TAG = DriverListAdapter.class.getName();


    /**
     * MapUtils.ListReplacer receives this list as its target when data is loaded. Because the
     * header takes adapter row 0, drivers[N] sits at adapter position N+1.
     */
    public List<DriverSugar> drivers = new ArrayList<>();
    /**
     * Each sort key has its own direction flag, and a flag only turns true when the same key is
     * chosen twice in a row.
     */
    private boolean alphabeticalDescending = false;
    private boolean ratingDescending = false;

    public DriverListAdapter(Context context) {
        // The header is titled from R.string.drivers, with no count view, no add button, no search
        // and sorting on; the non-blank title makes hasHeader true.
        super(false, context.getString(R.string.drivers), false,
                false, true);
    }

    @Override
    public void loadData(String query) {
        Log.d(TAG, "[downloading]  ->  BIND");
        // The query is not used: every driver is loaded whatever the search text, and this adapter
        // is built without a search field anyway.
        List<DriverSugar> drivers = DriverSugar.getAll();
        new MapUtils.ListReplacer<DriverSugar>(this, hasHeader, hasAddButton).execute(drivers, this.drivers);
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, "[downloading]  ->  bind holder " + position);
        DriverViewHolder driverViewHolder = (DriverViewHolder) holder;
        DriverSugar driver = this.drivers.get(position);
        driverViewHolder.titleView.setText(driver.getName());
        driverViewHolder.codeView.setText(driver.getDriverCode());
        driverViewHolder.statusView.setText(driver.getStatus());
        // A score is shown only when it is non-null, non-empty and not "N/A"; otherwise the badge
        // is set to GONE so it takes no space.
        if (driver.getScore() != null && !driver.getScore().isEmpty() &&
                ! driver.getScore().equals("N/A")) {
            double scoreVal = Double.parseDouble(driver.getScore());
            driverViewHolder.scoreView.setText(driver.getScore());

            // The colour bands use strict comparisons: 7.2 is green, exactly 6.5 falls to yellow,
            // 3.1 is yellow and exactly 3 is red.
            if (scoreVal > 6.5) {
                driverViewHolder.scoreView.setBackgroundResource(R.drawable.rounded_green);
            } else if (scoreVal > 3) {
                driverViewHolder.scoreView.setBackgroundResource(R.drawable.rounded_yellow);
            } else {
                driverViewHolder.scoreView.setBackgroundResource(R.drawable.rounded_red);
            }
            driverViewHolder.scoreView.setVisibility(View.VISIBLE);
        } else {
            driverViewHolder.scoreView.setVisibility(View.GONE);
        }
        // position is already header-free, so only the first driver row hides its divider.
        if (position == 0) {
            driverViewHolder.divider.setVisibility(View.GONE);
        } else {
            driverViewHolder.divider.setVisibility(View.VISIBLE);
        }
        MapUtils.setCardMargins(driverViewHolder, false, getItemCount());
    }

    @Override
    protected void onItemClick(View view, int position) {
        Bundle args = new Bundle();
        DriverSugar driver = drivers.get(position);
        if (driver != null) {
            // The driver id is stored under the DriverSugar class name as key; a null entry still
            // navigates, with empty arguments.
            args.putInt(DriverSugar.class.getName(), driver.getDriverId());
        }
        NavigationActivity.changeFragment(view.getContext(), ScreenType.DRIVER_DETAILS, args);
    }

    @Override
    protected void onSortByAlphabet() {
        Log.d(TAG, "[downloading]  ->  onSortByAlphabet");
        if (this.drivers == null) {
            return;
        }

        // Tapping the same key again flips the direction, and switching over from rating resets it
        // to ascending. For example, after a rating sort the first A-Z tap gives false (natural
        // order), the second gives true (reversed) and the third gives false again.
        alphabeticalDescending = !DriverSugar.compareByRating && !alphabeticalDescending;
        // The static flag records which key was used last, so it is set before Collections.sort,
        // which uses DriverSugar's natural ordering.
        DriverSugar.compareByRating = false;
        Collections.sort(drivers);
        if (alphabeticalDescending) {
            Collections.reverse(drivers);
        }
        // A full refresh is used because any row may have moved.
        notifyDataSetChanged();
    }

    @Override
    protected void onSortByRating() {
        Log.d(TAG, "[downloading]  ->  onSortByRating");
        if (this.drivers == null) {
            return;
        }

        // This mirrors the alphabetical toggle: only a repeated rating tap can make
        // ratingDescending true.
        ratingDescending = DriverSugar.compareByRating && !ratingDescending;
        DriverSugar.compareByRating = true;
        Collections.sort(drivers);
        if (ratingDescending) {
            Collections.reverse(drivers);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (drivers == null) {
            return super.getItemCount();
        }
        // For example, 5 drivers with a header and no add button give 6 rows.
        return drivers.size() + super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // driver rows get their own view type so the base adapter creates no holder for them
        if (super.getItemViewType(position) == 1) {
            return 3;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        // This runs after super, which configures the existing animator first; setting it to null
        // then turns off item animations for this list.
        rv.setItemAnimator(null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "[downloading]  ->  create holder ");

        // The base builds header and button holders but returns null for type 3, which is the cue
        // to inflate a driver row.
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (holder != null) {
            return holder;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.driver_list_item, parent, false);
        return new DriverViewHolder(view);
    }

    public class DriverViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;
        final TextView scoreView;
        final TextView statusView;
        final TextView codeView;
        final View divider;

        public DriverViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.txt_title);
            codeView = (TextView) view.findViewById(R.id.txt_additional);
            scoreView = (TextView) view.findViewById(R.id.txt_score);
            statusView = (TextView) view.findViewById(R.id.txt_status);
            divider = view.findViewById(R.id.divider);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The adapter position is converted to a drivers index: with a header, adapter row 1
            // is drivers[0].
            onItemClick(view, getAdapterPosition() - (hasHeader ? 1 : 0));
        }
    }
}
