/*
 * Drives a RecyclerView of vehicle cards grouped by facility, with an optional leading slot and an
 * optional trailing slot around the data list. setVehicles filters the input in camera-only mode,
 * adds one synthetic vehicle per facility whose name is a run of spaces, sorts the result and
 * hands it to MapUtils.ListReplacer together with the current vehicles list. getItemViewType then
 * tells those synthetic entries from real ones, so that onCreateViewHolder and onBindViewHolder
 * build either a facility title row or a full card. A card switches between a Genesis layout and
 * an address layout. The attached RecyclerView is kept so that other code can measure, hide or
 * animate visible rows by data index.
 */
package com.brisazo.monarch.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brisazo.monarch.R;
import com.brisazo.monarch.sugarModel.CustomIcon;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.views.CameraIconView;
import com.brisazo.monarch.views.StripedBackgroundLinearLayout;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.bottomsheet.FilterViewHolder;
import app.fleet.AnimationUtils;
import app.fleet.IconColorScheme;
import app.fleet.ListItemAnimator;
import app.fleet.MapUtils;
import app.fleet.PowerState;
import config.FeatureUtils;
import icons.IconCache;

public class VehicleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = VehicleListAdapter.class.getName();

    /**
     * Static, so it is shared by every adapter instance: calling setOnItemClickListener on any
     * adapter replaces the listener for all of them. VehicleViewHolder is a static class and can
     * only reach static state.
     */
    private static OnItemClickListener itemClickListener;

    /**
     * Final list that holds both real vehicles and the synthetic facility header entries.
     * getVehicles exposes this same instance, and setVehicles passes it to ListReplacer instead of
     * reassigning it.
     */
    private final List<Vehicle> vehicles = new ArrayList<>();

    /**
     * Set only in onAttachedToRecyclerView. setVehicles, getItemBounds and hideItemBorder
     * dereference it, so the adapter must be attached before they are called.
     */
    private RecyclerView recyclerView;
    /**
     * Invoked each time onCreateViewHolder serves view type 3 with the stored footerHolder.
     */
    private AnimationUtils.AnimationEndListener2 footerCallback;
    private ListItemAnimator viewTracker = new ListItemAnimator();
    private Activity activity;

    /**
     * Returned as the holder for view type 3 and replaced whenever a FilterViewHolder is bound. It
     * must be set before that view type is first requested.
     */
    public FilterViewHolder footerHolder;

    /**
     * Static like the click listener, so changing it affects the position math in every instance.
     * It defaults to true, which reserves adapter position 0.
     */
    protected static boolean hasHeader = true;
    /**
     * When true, the last adapter position is reserved and reported as view type 2.
     */
    protected boolean hasFooter = false;

    /**
     * Holder for the facility title rows built from the synthetic header vehicles.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    /**
     * Card holder. All view lookups are done once in the constructor so that binding never
     * searches the view tree again, and the whole card is the click target.
     */
    public static class VehicleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final CameraIconView cameraIcon, cameraExoIcon;
        private StripedBackgroundLinearLayout titleLayout;
        private TextView driverNameView;
        private TextView engineStatusView;
        private TextView velocityView;
        private ImageView vehicleTypeImage;
        private final TextView beenHereView;
        private TextView locationView;
        private TextView addressView;
        private TextView eldStatusView;
        private View borderView;
        private ImageView separatorView;

        // Genesis fields
        private RelativeLayout attachmentInfoContainer, routeInfoContainer;
        private TextView genStatusView;
        private TextView dailyJawCloseCycleView;
        private TextView dailyRotationView;
        private TextView jawOilTempView;
        private TextView highPressureEventsView;
        private TextView rotationOilTempView;
        private TextView totalJawCloseCyclesView;
        private TextView totalHoursView;

        // Route status, attachment info
        private TextView genStatusRouteView;
        private TextView genAttachmentView;
        private final TextView timeOfLastBlipView;

        public VehicleViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            cameraIcon = (CameraIconView) itemView.findViewById(R.id.camera_icon);
            cameraExoIcon = (CameraIconView) itemView.findViewById(R.id.camera_exo_icon);
            driverNameView = (TextView) itemView.findViewById(R.id.driver);
            titleLayout = (StripedBackgroundLinearLayout) itemView.findViewById(R.id.vehicle_card_title);
            eldStatusView = (TextView) itemView.findViewById(R.id.eld_status);
            engineStatusView = (TextView) itemView.findViewById(R.id.engine_status);
            separatorView = itemView.findViewById(R.id.separator_horizontal);
            velocityView = (TextView) itemView.findViewById(R.id.velocity);
            vehicleTypeImage = (ImageView) itemView.findViewById(R.id.vehicle_type);
            addressView = (TextView) itemView.findViewById(R.id.address);
            locationView = (TextView) itemView.findViewById(R.id.location);
            this.timeOfLastBlipView = (TextView) itemView.findViewById(R.id.time_of_last_blip);
            this.beenHereView = (TextView) itemView.findViewById(R.id.been_here);
            borderView = itemView.findViewById(R.id.border);

            // Genesis info containers
            attachmentInfoContainer = (RelativeLayout) itemView.findViewById(R.id.gen_info_container_attachment);
            routeInfoContainer = (RelativeLayout) itemView.findViewById(R.id.gen_info_container_route);
            genStatusView = (TextView) itemView.findViewById(R.id.gen_status_value);
            genStatusRouteView = (TextView) itemView.findViewById(R.id.gen_status_route_value);
            genAttachmentView = (TextView) itemView.findViewById(R.id.gen_attachment_value);
            dailyJawCloseCycleView = (TextView) itemView.findViewById(R.id.gen_daily_jaw_close_cycle_value);
            dailyRotationView = (TextView) itemView.findViewById(R.id.gen_daily_rotation_value);
            highPressureEventsView = (TextView) itemView.findViewById(R.id.gen_high_pressure_events_value);
            jawOilTempView = (TextView) itemView.findViewById(R.id.gen_jaw_oil_temp_value);
            rotationOilTempView = (TextView) itemView.findViewById(R.id.gen_rotation_oil_temp_value);
            totalJawCloseCyclesView = (TextView) itemView.findViewById(R.id.gen_total_jaw_close_cycles_value);
            totalHoursView = (TextView) itemView.findViewById(R.id.gen_total_hours_value);
        }

        @Override
        public void onClick(View v) {
            // Adapter positions include the leading slot, so one is subtracted to get a data
            // index. With hasHeader true, a click at adapter position 3 reports index 2. Any
            // result below zero is ignored, such as a click on the leading slot itself or on a
            // holder with no position (-1 minus 1).
            if (itemClickListener != null && getAdapterPosition() - (hasHeader ? 1 : 0) >= 0) {
                itemClickListener.onItemClick(getAdapterPosition() - (hasHeader ? 1 : 0), v);
            }
        }
    }

    /**
     * The activity supplies strings, resources and formatting during every bind.
     */
    public VehicleListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Takes a data index, not an adapter position, and the index must lie within vehicles. It is
     * true only for the synthetic entries that setVehicles adds, which are recognized by their
     * all-space vehicle name.
     */
    private boolean isHeaderPosition(int position) {
        return MapUtils.isNotEmptyCollection(vehicles)
                && vehicles.get(position).getVehicleName() != null
                && vehicles.get(position).getVehicleName().equals("       ");
    }

    @Override
    public int getItemViewType(int position) {
        // Order matters: the trailing slot is checked first, then the leading slot, then the data
        // entry. Example: with hasHeader true, hasFooter false and four entries, getItemCount is
        // 5. Position 0 gives 3. Position 2 maps to index 1 and gives 0 if that entry is a
        // facility header, or 1 otherwise.
        if (hasFooter && position == getItemCount() - 1) {
            return 2;
        }

        if (hasHeader && position == 0) {
            return 3;
        }
        position = hasHeader ? position - 1 : position;

        if (isHeaderPosition(position)) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 becomes a facility title row. Type 3 calls footerCallback and then returns the
        // single stored footerHolder instead of inflating a view. Types 1 and 2 both fall through
        // to a vehicle card.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_list_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 3) {
            if (footerCallback != null) {
                footerCallback.onAnimationEnd();
            }
            return footerHolder;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_list_item, parent, false);
        return new VehicleViewHolder(view);
    }

    @Override @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Converts the adapter position back to a data index. The leading slot gives -1, so only
        // holders that read from vehicles use this value.
        int index = hasHeader ? position - 1 : position;

        // Filter view holder
        if (holder instanceof FilterViewHolder) {
            // Keeps the bound FilterViewHolder so that the next request for view type 3 returns
            // this same instance.
            footerHolder = (FilterViewHolder) holder;
        }

        if (holder instanceof VehicleViewHolder) {
            // Normal view
            VehicleViewHolder normalHolder = (VehicleViewHolder) holder;
            Vehicle vehicle = vehicles.get(index);
            // The camera icons are bound before the null check below and receive the entry as it
            // is.
            normalHolder.cameraIcon.bindVideoPlayer(vehicle);

            normalHolder.cameraExoIcon.bindExoPlayer(vehicle);

            if (vehicle != null && normalHolder.driverNameView != null) {
                // The driver name is compared only with the empty string, so a name made of spaces
                // stays visible.
                if (!vehicle.getDriverName().equals("")) {
                    normalHolder.driverNameView.setVisibility(View.VISIBLE);
                    normalHolder.driverNameView.setText(vehicle.getDriverName());
                } else {
                    normalHolder.driverNameView.setVisibility(View.GONE);
                }

                normalHolder.engineStatusView.setText(activity.getResources().getString(vehicle.isEngine() ? R.string.on : R.string.off));

                // The int cast truncates rather than rounds, so 42.9 is shown as "42" followed by
                // a space and the mph string.
                normalHolder.velocityView.setText((int) vehicle.getVelocity() + " " + activity.getResources().getString(R.string.mph));

                String timeOfLastBlip = vehicle.getTimeOfLastBlip(activity);

                // The blip time and the stay time each hide with GONE when blank, so the card
                // shrinks instead of keeping empty lines.
                if (MapUtils.isNotBlank(timeOfLastBlip)) {
                    normalHolder.timeOfLastBlipView.setVisibility(View.VISIBLE);
                    normalHolder.timeOfLastBlipView.setText(timeOfLastBlip);
                } else {
                    normalHolder.timeOfLastBlipView.setVisibility(View.GONE);
                }

                String timeOfBeenThere = vehicle.getTimeOfBeenThere(activity);

                if (MapUtils.isNotBlank(timeOfBeenThere)) {
                    normalHolder.beenHereView.setVisibility(View.VISIBLE);
                    normalHolder.beenHereView.setText(timeOfBeenThere);
                } else {
                    normalHolder.beenHereView.setVisibility(View.GONE);
                }

                String eldStatus = vehicle.getEldStatusText(activity);

                normalHolder.eldStatusView.setText(eldStatus);

                normalHolder.titleLayout.setText(vehicle.getVehicleName());

                if (MapUtils.isNotBlank(vehicle.getLocation())) {
                    normalHolder.locationView.setVisibility(View.VISIBLE);
                    normalHolder.locationView.setText(activity.getResources().getString(R.string.location_label, vehicle.getLocation()));
                } else {
                    normalHolder.locationView.setVisibility(View.GONE);
                }

                // The address is hidden when blank or when it reads "address not found" in any
                // letter case, since it is lowercased before the comparison. The Genesis and
                // non-Genesis helpers below set this view again, so for a non-Genesis vehicle the
                // address view ends up visible regardless of this check.
                if (MapUtils.isBlank(vehicle.getAddress())) {
                    normalHolder.addressView.setVisibility(View.GONE);
                } else {
                    normalHolder.addressView.setVisibility(View.VISIBLE);
                    if (vehicle.getAddress().toLowerCase().equals("address not found")) {
                        normalHolder.addressView.setVisibility(View.GONE);
                    } else {
                        normalHolder.addressView.setVisibility(View.VISIBLE);
                        normalHolder.addressView.setText(vehicle.getAddress());
                    }
                }

                // A single color scheme, looked up by the vehicle's line color name, tints both
                // the title card and the border strip.
                IconColorScheme icons = IconColorScheme.fromName(activity, vehicle.getLineColor());
                normalHolder.titleLayout.setCardBackgroundColor(icons);
                normalHolder.borderView.setBackgroundColor(icons.primaryColor);

                // Icon order: with no custom icon, the built-in drawable for the type is used.
                // Otherwise the cached bitmap keyed by the truck type id string is used. On a
                // cache miss, Glide loads the download source asynchronously. A load still pending
                // for the row's previous vehicle is dropped first.
                CustomIcon imgIcon = DAO.getIcon(vehicle.getVehicleType());
                Glide.with(normalHolder.vehicleTypeImage).clear(normalHolder.vehicleTypeImage);

                if (imgIcon == null){
                    Drawable d = Vehicle.getCarDrawable(activity, vehicle.getVehicleType());
                    normalHolder.vehicleTypeImage.setImageDrawable(d);
                } else {
                    // The cache key is the truck type id written as a decimal string, so id 12
                    // becomes "12".
                    Bitmap bitmap = IconCache.loadBitmap(Integer.toString(imgIcon.getTruckTypeId()), imgIcon.getImagePath());
                    if (bitmap == null){
                        Glide.with(normalHolder.vehicleTypeImage).load(imgIcon.getDownload()).into(normalHolder.vehicleTypeImage);
                    } else {
                        normalHolder.vehicleTypeImage.setImageBitmap(bitmap);
                    }
                }

                // Handle Genesis and non-Genesis info
                if (vehicle.isGenesis()) {
                    bindGenInfo(normalHolder, vehicle);
                    hideEngineViews(normalHolder);
                } else {
                    bindAddressInfo(normalHolder, vehicle);
                    showEngineViews(normalHolder);
                }
            } else {
                SentryLogcatAdapter.d(TAG, "onBindHolder wrong vehicle index in array");
            }
        // Header view holder
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder storeHolder = (HeaderViewHolder) holder;
            // A title row shows the facility of its synthetic entry.
            storeHolder.titleView.setText(vehicles.get(index).getFacility());
        }

        // Animate views
        viewTracker.animateForPosition(recyclerView, holder, position);
    }

    /**
     * Chooses one of three layouts. Attachments show the attachment grid and hide the address.
     * Routes show the address and the route grid. Any other Genesis vehicle hides both grids and
     * leaves the address as onBindViewHolder set it. Status reads off only for the exact string
     * "0"; any other value, including an empty string, reads on.
     */
    private void bindGenInfo(VehicleViewHolder holder, Vehicle vehicle) {
        String offString = activity.getString(R.string.off);
        String onString = activity.getString(R.string.on);

        if (vehicle.isAttachment()) {
            holder.addressView.setVisibility(View.GONE);
            holder.attachmentInfoContainer.setVisibility(View.VISIBLE);
            holder.routeInfoContainer.setVisibility(View.GONE);

            holder.genStatusView.setText(!vehicle.getGenStatus().equals("0") ? onString : offString);
            holder.dailyJawCloseCycleView.setText(vehicle.getGenJawCloseCyclesDay());
            holder.dailyRotationView.setText(vehicle.getGenRotCyclesDay());
            holder.jawOilTempView.setText(vehicle.getFormattedJawOilTemperature(activity));
            holder.highPressureEventsView.setText(vehicle.getGenJawOpenHighPressCount());
            holder.rotationOilTempView.setText(vehicle.getFormattedRotOilTemperature(activity));
            holder.totalJawCloseCyclesView.setText(vehicle.getGenJawCloseLifetime());
            holder.totalHoursView.setText(vehicle.getGenHoursLifetime());
        // Route
        } else if (vehicle.isRoute()) {
            holder.addressView.setVisibility(View.VISIBLE);
            holder.addressView.setText(vehicle.getAddress());
            holder.attachmentInfoContainer.setVisibility(View.GONE);
            holder.routeInfoContainer.setVisibility(View.VISIBLE);

            // A null status leaves the route status text as it was.
            if (vehicle.getGenStatus() != null) {
                holder.genStatusRouteView.setText(!vehicle.getGenStatus().equals("0") ? onString : offString);
            }

            holder.genAttachmentView.setText(vehicle.getGenAttachmentName());
        // Vehicle
        } else {
            holder.attachmentInfoContainer.setVisibility(View.GONE);
            holder.routeInfoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Used for non-Genesis cards. It always shows the address view, even when the address is
     * blank, and hides both Genesis grids.
     */
    private void bindAddressInfo(VehicleViewHolder holder, Vehicle vehicle) {
        holder.addressView.setVisibility(View.VISIBLE);
        holder.addressView.setText(vehicle.getAddress());
        holder.attachmentInfoContainer.setVisibility(View.GONE);
        holder.routeInfoContainer.setVisibility(View.GONE);
    }

    /**
     * GONE removes the engine status and its separator from the layout. showEngineViews restores
     * both, and one of the two runs on each bind of a non-null vehicle, so a recycled card never
     * keeps the other card's state.
     */
    private void hideEngineViews(VehicleViewHolder holder) {
        holder.engineStatusView.setVisibility(View.GONE);
        holder.separatorView.setVisibility(View.GONE);
    }

    private void showEngineViews(VehicleViewHolder holder) {
        holder.engineStatusView.setVisibility(View.VISIBLE);
        holder.separatorView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the live list, including the synthetic header entries, not a copy. Edits made by the
     * caller change what the adapter reads on its next bind.
     */
    public List<Vehicle> getVehicles() {
        return vehicles;
    }

    @Override
    public int getItemCount() {
        // Adds one for each enabled slot. For example, 5 entries with hasHeader true and hasFooter
        // false give a count of 6.
        int length = 0;
        if (hasFooter) {
            length += 1;
        }

        if (hasHeader) {
            length +=1;
        }

        return vehicles.size() + length;
    }

    /**
     * Takes a data index and adds the header offset, which onBindViewHolder then subtracts again.
     * With hasHeader true, bindItem(h, 0) binds vehicles entry 0 as adapter position 1.
     */
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        int headerOffset =  hasHeader ? 1 : 0;

        onBindViewHolder(holder, position + headerOffset);
    }

    /**
     * Returns the screen x, y, width and height of the border strip of the card at a data index.
     * The row must currently be laid out, since its holder comes from
     * findViewHolderForAdapterPosition, and it must be a card because of the cast. x is shifted
     * left by the border's left margin; y, width and height are used as measured.
     */
    public int[] getItemBounds(int position) {
        int headerOffset =  hasHeader ? 1 : 0;
        int[] result = new int[4];
        int[] leftLoc = new int[2];

        VehicleViewHolder holder = (VehicleViewHolder) recyclerView.findViewHolderForAdapterPosition(position + headerOffset);
        View itemView = holder.borderView;

        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();

        itemView.getLocationOnScreen(leftLoc);

        result[0] = leftLoc[0] - lp.leftMargin;
        result[1] = leftLoc[1];
        result[2] = itemView.getMeasuredWidth();
        result[3] = itemView.getMeasuredHeight();

        return result;
    }

    /**
     * INVISIBLE keeps the border's space, so the card's layout does not shift. Like getItemBounds,
     * this takes a data index and needs the row to be on screen.
     */
    public void hideItemBorder(int position) {
        int headerOffset =  hasHeader ? 1 : 0;

        VehicleViewHolder holder = (VehicleViewHolder) recyclerView.findViewHolderForAdapterPosition(position + headerOffset);
        View itemView = holder.borderView;

        itemView.setVisibility(View.INVISIBLE);
    }

    public void updateItemViews() {
        // Play the exit animation on every visible child
        if (recyclerView != null && recyclerView.getChildCount() > 0) {
            // The index passed to animateExit is the child's order among the attached views,
            // counted from the first one, not its adapter position.
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View cell = recyclerView.getChildAt(i);

                viewTracker.animateExit(cell, i);
            }
        }

    }

    /**
     * Without camera-only mode, the caller's list itself is used, so that list receives the header
     * entries and is sorted in place. In camera-only mode, only vehicles that have a camera with
     * camera status PowerState.NORMAL are copied into a new list.
     */
    public void setVehicles(List<Vehicle> newList) {
        List<Vehicle> filteredVehicles;

        if (FeatureUtils.isCameraOnlyMode()) {
            filteredVehicles = new ArrayList<>();

            for (Vehicle v: newList) {
                if (v.isCam() && (v.getCamStatus() == PowerState.NORMAL)) {
                    filteredVehicles.add(v);
                }
            }
        } else {
            filteredVehicles = newList;
        }

        // The item animator follows the global animation switch. It is removed when animations are
        // off, and a DefaultItemAnimator is installed only when no animator is set, so a custom
        // animator already in place is kept.
        if (!AnimationUtils.animationsEnabled) {
            recyclerView.setItemAnimator(null);
        } else if (recyclerView.getItemAnimator() == null) {
            recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        }

        // Collects distinct facilities in first-seen order. For example, facilities A, B, A, C
        // yield A, B, C and therefore three header entries.
        List<String> facilities = new ArrayList<>();

        for (Vehicle vehicle : filteredVehicles) {
            if (!facilities.contains(vehicle.getFacility())) {
                facilities.add(vehicle.getFacility());
            }
        }

        for (String facility : facilities) {
            Log.d(TAG, "new header in list : " + facility);

            // Each header is a blank Vehicle that carries only its facility and the all-space name
            // that isHeaderPosition matches. Where it lands after sorting depends on Vehicle's own
            // ordering.
            Vehicle headerVehicle = new Vehicle();

            headerVehicle.setFacility(facility);
            headerVehicle.setVehicleName("       ");

            filteredVehicles.add(headerVehicle);
        }

        Collections.sort(filteredVehicles);

        // Hands the prepared list to ListReplacer together with the adapter's own list and both
        // slot flags. vehicles is not reassigned here.
        new MapUtils.ListReplacer<Vehicle>(this, hasHeader, hasFooter).execute(filteredVehicles, vehicles);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Receives the data index computed in VehicleViewHolder.onClick, with the leading slot already
     * subtracted, and the clicked row view.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    /**
     * Stored for onCreateViewHolder. Setting it after the view type 3 holder has been created does
     * not replay the call.
     */
    public void setFooterCallback(AnimationUtils.AnimationEndListener2 listener) {
        footerCallback = listener;
    }
}
