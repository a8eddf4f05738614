/*
 * Shows one scrollable list that mixes vehicle groups, vehicles and drivers, with each section
 * headed by a label row. setData copies the three input lists, and rebuildRows flattens them into
 * one Row per item. Each Row carries an int view type that onCreateViewHolder maps to a holder and
 * a layout. Each holder reads its own Row from the shared rows list at bind time. Tapping a group
 * row hands its VehicleGroupInfo to the PickListener; vehicle and driver rows have no tap handler
 * here.
 */
package com.brisazo.monarch.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import icons.IconCache;
import app.fleet.MapUtils;

import com.brisazo.monarch.R;
import com.brisazo.monarch.sugarModel.CustomIcon;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.DriverSugar;
import com.brisazo.monarch.sugarModel.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleGroupAdapter extends RecyclerView.Adapter<VehicleGroupAdapter.RowViewHolder> {
    /**
     * Source lists owned by the adapter. setData refills them, and rows is rebuilt from them after
     * every change.
     */
    private final List<VehicleGroupInfo> vehicleGroups = new ArrayList<>();
    private final List<DriverSugar> drivers = new ArrayList<>();
    private final List<Vehicle> vehicles = new ArrayList<>();
    /**
     * The flat sequence the RecyclerView sees; list positions index directly into it.
     */
    private final List<Row> rows = new ArrayList<>();

    private final PickListener<VehicleGroupInfo> listener;

    /**
     * Text of a section header row.
     */
    public static class GroupLabel {
        public String label;

        public GroupLabel(String label) {
            this.label = label;
        }
    }

    /**
     * One list row. Each constructor sets exactly one payload field and the matching view type: 21
     * label, 22 group, 23 vehicle, 24 driver.
     */
    public static class Row {
        int viewType;
        VehicleGroupInfo groupInfo;
        GroupLabel label;
        Vehicle vehicle;
        DriverSugar driver;

        public Row(VehicleGroupInfo groupInfo) {
            viewType = 22;
            this.groupInfo = groupInfo;
        }

        public Row(GroupLabel label) {
            viewType = 21;
            this.label = label;
        }

        public Row(DriverSugar driver) {
            viewType = 24;
            this.driver = driver;
        }

        public Row(Vehicle vehicle) {
            viewType = 23;
            this.vehicle = vehicle;
        }
    }

    /**
     * Data for one group row: a name, an optional path and the counts shown on the card. type
     * decides which section the group is listed under.
     */
    public static class VehicleGroupInfo {
        public int fleetSize;
        public String path;
        public int groupsCount;
        public String name;
        public int driversCount;
        public int vehiclesCount;
        public int facilityCount;
        public String type;

        public VehicleGroupInfo(String path, int groupsCount, String name, int facilityCount, int fleetSize,
            int driversCount, int vehiclesCount, String type) {
            this.path = path;
            this.groupsCount = groupsCount;
            this.name = name;
            this.facilityCount = facilityCount;
            this.fleetSize = fleetSize;
            this.driversCount = driversCount;
            this.vehiclesCount = vehiclesCount;
            this.type = type;
        }
    }

    public VehicleGroupAdapter(Context context, List<VehicleGroupInfo> vehicleGroups,
        PickListener<VehicleGroupInfo> listener) {
        // Vehicles and drivers start empty, so the first rows built are only the group sections.
        setData(context, vehicleGroups, null, null);
        this.listener = listener;
    }

    /**
     * Rebuilds rows from the source lists; without a context no labels can be made, so the list is
     * left empty. Groups are bucketed by type in a HashMap, so section order follows the map's
     * iteration, not the input, while groups keep their input order inside a section. Take g1 and
     * g3 of type A, g2 of type B and one vehicle: the rows are A label, g1, g3, B label, g2,
     * vehicles label, vehicle, and the two type sections may come in either order.
     */
    private synchronized void rebuildRows(Context context) {
        rows.clear();

        if (context == null) {
            return;
        }

        HashMap<String, List<VehicleGroupInfo>> types = new HashMap<>();
        for (VehicleGroupInfo vehicleGroup : vehicleGroups) {
            if (types.containsKey(vehicleGroup.type)) {
                types.get(vehicleGroup.type).add(vehicleGroup);
            } else {
                List<VehicleGroupInfo> typeVehicleGroups = new ArrayList<>();
                typeVehicleGroups.add(vehicleGroup);
                types.put(vehicleGroup.type, typeVehicleGroups);
            }
        }
        for (Map.Entry<String, List<VehicleGroupInfo>> typeEntry : types.entrySet()) {
            String type = typeEntry.getKey();
            // A HashMap accepts a null key, so groups without a type share one section whose label
            // is formatted with an empty string.
            if (type == null) {
                type = "";
            }
            rows.add(new Row(new GroupLabel(context.getString(R.string.group_type, type))));
            for (VehicleGroupInfo typeGroup : typeEntry.getValue()) {
                rows.add(new Row(typeGroup));
            }
        }
        // Vehicle and driver sections, each with its label, are added only when their lists have
        // entries, and always after every type section.
        if (!vehicles.isEmpty()) {
            rows.add(new Row(new GroupLabel(context.getString(R.string.vehicles))));
            for (Vehicle vehicle : vehicles) {
                rows.add(new Row(vehicle));
            }
        }
        if (!drivers.isEmpty()) {
            rows.add(new Row(new GroupLabel(context.getString(R.string.drivers))));
            for (DriverSugar driver : drivers) {
                rows.add(new Row(driver));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Maps each view type to its holder and layout; an unknown type falls back to a group holder.
     */
    @Override public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Integer layoutId = R.layout.item_vehicles_group;
        switch (viewType) {
            case 22:
                return new VehicleGroupViewHolder(parent, layoutId);
            case 21:
                layoutId = R.layout.vehicle_groups_adapter_label_item;
                return new LabelViewHolder(parent, layoutId);
            case 24:
                layoutId = R.layout.item_driver;
                return new DriverViewHolder(parent, layoutId);
            case 23:
                layoutId = R.layout.item_vehicle;
                return new VehicleViewHolder(parent, layoutId);
        }
        return new VehicleGroupViewHolder(parent, layoutId);
    }

    /**
     * Replaces all three source lists, treating null as empty, then rebuilds rows. It is
     * synchronized like rebuildRows, so two updates on the same adapter cannot interleave their
     * clearing and filling.
     */
    public synchronized void setData(Context context, List<VehicleGroupInfo> vehicleGroups, List<Vehicle> vehicles,
        List<DriverSugar> drivers) {
        this.vehicleGroups.clear();
        if (vehicleGroups != null) {
            this.vehicleGroups.addAll(vehicleGroups);
        }

        this.vehicles.clear();
        if (vehicles != null) {
            this.vehicles.addAll(vehicles);
        }

        this.drivers.clear();
        if (drivers != null) {
            this.drivers.addAll(drivers);
        }

        rebuildRows(context);
    }

    /**
     * Each holder looks up its row by its own adapter position rather than by the position
     * argument.
     */
    @Override public void onBindViewHolder(RowViewHolder holder, int position) {
        holder.bindRow();
    }

    @Override public int getItemCount() {
        return rows.size();
    }

    /**
     * The row's view type picks the holder that onCreateViewHolder creates, so each holder finds
     * the payload field it expects.
     */
    @Override public int getItemViewType(int position) {
        return rows.get(position).viewType;
    }

    abstract static class RowViewHolder extends RecyclerView.ViewHolder {
        public RowViewHolder(ViewGroup viewGroup, Integer layoutId) {
            // Inflates with attachToRoot false, because the RecyclerView attaches the view itself.
            super(LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false));
        }

        abstract void bindRow();
    }

    private class VehicleGroupViewHolder extends RowViewHolder {
        private final TextView nameView;
        private final TextView driversCountView;
        private final TextView vehiclesCountView;
        private final TextView groupsCountView;
        private final TextView facilityCountView;
        private final TextView pathView;

        VehicleGroupViewHolder(final ViewGroup viewGroup, Integer layoutId) {
            super(viewGroup, layoutId);
            nameView = itemView.findViewById(R.id.vehicleName);
            pathView = itemView.findViewById(R.id.path);
            groupsCountView = itemView.findViewById(R.id.groupsCount);
            driversCountView = itemView.findViewById(R.id.driversCount);
            vehiclesCountView = itemView.findViewById(R.id.vehiclesCount);
            facilityCountView = itemView.findViewById(R.id.facilityCount);
        }

        @Override public void bindRow() {
            final Row row = rows.get(getAdapterPosition());
            final VehicleGroupInfo vehicleGroup = row.groupInfo;
            // A row without group data is left unbound.
            if (vehicleGroup == null) {
                return;
            }
            // The click listener is set on every bind, so it sends the group currently shown
            // rather than one from a recycled row.
            itemView.setOnClickListener(view -> onGroupSelected(vehicleGroup, view));

            nameView.setText(vehicleGroup.name);
            groupsCountView.setText(MapUtils.formatInt(vehicleGroup.groupsCount));
            driversCountView.setText(MapUtils.formatInt(vehicleGroup.driversCount));
            vehiclesCountView.setText(MapUtils.formatInt(vehicleGroup.vehiclesCount));
            facilityCountView.setText(MapUtils.formatInt(vehicleGroup.facilityCount));

            // The path line takes no space when the group has no path or an empty one.
            if (vehicleGroup.path != null && !vehicleGroup.path.isEmpty()) {
                pathView.setVisibility(View.VISIBLE);
                pathView.setText(vehicleGroup.path);
            } else {
                pathView.setVisibility(View.GONE);
            }
        }

        private void onGroupSelected(VehicleGroupInfo vehicleGroup, View view) {
            listener.onPicked(vehicleGroup);
        }
    }

    private class VehicleViewHolder extends RowViewHolder {
        private final TextView vehicleNameView;
        private final AppCompatImageView vehicleIconView;

        public VehicleViewHolder(final ViewGroup viewGroup, Integer layoutId) {
            super(viewGroup, layoutId);
            vehicleNameView = itemView.findViewById(R.id.tv_vehicleName);
            vehicleIconView = itemView.findViewById(R.id.iv_vehicle);
        }

        @Override void bindRow() {
            final Row row = rows.get(getAdapterPosition());
            final Vehicle vehicle = row.vehicle;
            if (vehicle == null) {
                return;
            }

            vehicleNameView.setText(vehicle.getVehicleName());

            // A vehicle type with no stored icon gets a coloured default bitmap. Otherwise the
            // cached bitmap is used, and on a cache miss Glide loads the icon's download source. A
            // load still pending for the row's previous vehicle is dropped first.
            CustomIcon icon = DAO.getIcon(vehicle.getVehicleType());
            com.bumptech.glide.Glide.with(vehicleIconView).clear(vehicleIconView);
            if (icon == null) {
                Bitmap customVehicleBitmap = vehicle.getColoredVehicleBitmap(vehicleIconView.getContext());
                vehicleIconView.setImageBitmap(customVehicleBitmap);
            } else {
                Bitmap bitmap =
                    IconCache.loadBitmap(Integer.toString(icon.getTruckTypeId()), icon.getImagePath());
                if (bitmap == null) {
                    com.bumptech.glide.Glide.with(vehicleIconView).load(icon.getDownload())
                        .into(vehicleIconView);
                } else {
                    vehicleIconView.setImageBitmap(bitmap);
                }
            }
        }
    }

    private class LabelViewHolder extends RowViewHolder {
        private final TextView labelView;

        public LabelViewHolder(final ViewGroup viewGroup, Integer layoutId) {
            super(viewGroup, layoutId);
            labelView = itemView.findViewById(R.id.tv_groups_adapter_label_text);
        }

        @Override void bindRow() {
            final Row row = rows.get(getAdapterPosition());
            final GroupLabel label = row.label;
            // Label rows only show the section title that rebuildRows formatted.
            if (label == null) {
                return;
            }
            labelView.setText(label.label);
        }
    }

    private class DriverViewHolder extends RowViewHolder {
        private final TextView vehicleNameView;
        private final TextView driverNameView;

        public DriverViewHolder(final ViewGroup viewGroup, Integer layoutId) {
            super(viewGroup, layoutId);
            vehicleNameView = itemView.findViewById(R.id.tv_vehicleName);
            driverNameView = itemView.findViewById(R.id.tv_driver_name);
        }

        @Override void bindRow() {
            final Row row = rows.get(getAdapterPosition());
            final DriverSugar driver = row.driver;
            if (driver == null) {
                return;
            }

            // A null clears the view, so a recycled row keeps nothing of its previous driver.
            if (driver.getAssignedVehicle() != null) {
                vehicleNameView.setText(driver.getAssignedVehicle());
            } else {
                vehicleNameView.setText("");
            }
            if (driver.getName() != null) {
                driverNameView.setText(driver.getName());
            } else {
                driverNameView.setText("");
            }
        }
    }
}
