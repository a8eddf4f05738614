/*
 * Fills one list row per VehiclePlus in a plain ArrayAdapter. It writes the vehicle name, driver
 * name and distance text into whichever of those text views the row layout has, tints the row
 * background with the vehicle's color and sets a type icon. When the adapter is built with the
 * send flag, each row also shows a button that passes the vehicle's position, address and record
 * to the shared SendPositionHelper.
 */
package com.brisazo.monarch.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.model.VehiclePlus;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.views.StripedLeftRelativeLayout;

import java.util.List;

import app.fleet.MapUtils;
import app.fleet.SendPositionHelper;

public class VehicleInfoAdapter extends ArrayAdapter<VehiclePlus> {

    /**
     * Read only in getView. When false, the send button's visibility and listener are left as the
     * layout defines them.
     */
    private boolean showSendButton = false;
    /**
     * This is the same id given to the superclass. getView inflates it itself because it fills
     * several custom fields rather than the single text view ArrayAdapter binds by default.
     */
    private final int layoutId;

    public VehicleInfoAdapter(Context context, int layoutId, List<VehiclePlus> vehicles) {
        super(context, layoutId, vehicles);
        this.layoutId = layoutId;
    }

    /**
     * Works like the three-argument constructor but also sets whether rows show the send button.
     * If the flag is true, the context must be an Activity, because the click handler casts it.
     */
    public VehicleInfoAdapter(Context context, int layoutId, List<VehiclePlus> vehicles, boolean showButton) {
        super(context, layoutId, vehicles);
        this.layoutId = layoutId;
        this.showSendButton = showButton;
    }

    @Override @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so each optional text view below is either
        // overwritten or hidden. Inflating with a null parent skips the parent's layout params,
        // which is why InflateParams is suppressed.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, null);
        }

        final VehiclePlus vehiclePlus = getItem(position);
        if (vehiclePlus != null) {
            TextView driverNameText = (TextView) convertView.findViewById(R.id.driver_name_text_view);
            TextView vehicleNameText = (TextView) convertView.findViewById(R.id.vehicle_name_text_view);
            TextView additionalInfo = (TextView) convertView.findViewById(R.id.addidional_informations);
            View sendButton = convertView.findViewById(R.id.send_address_button);
            ImageView vehicleTypeImage = convertView.findViewById(R.id.vehicle_type_image_view);
            StripedLeftRelativeLayout background = convertView.findViewById(R.id.background);
            // Each text view is optional and the layout may omit it. A blank value hides the view
            // with GONE, so it takes no space instead of showing an empty line.
            if (vehicleNameText != null) {
                if (MapUtils.isNotBlank(vehiclePlus.getVehicleName())) {
                    vehicleNameText.setText(vehiclePlus.getVehicleName());
                    vehicleNameText.setVisibility(View.VISIBLE);
                } else {
                    vehicleNameText.setVisibility(View.GONE);
                }
            }
            if (driverNameText != null) {
                if (MapUtils.isNotBlank(vehiclePlus.getDriverName())) {
                    driverNameText.setText(vehiclePlus.getDriverName());
                    driverNameText.setVisibility(View.VISIBLE);
                } else {
                    driverNameText.setVisibility(View.GONE);
                }
            }
            if (additionalInfo != null) {
                if (MapUtils.isNotBlank(vehiclePlus.getDistanceText())) {
                    additionalInfo.setText(vehiclePlus.getDistanceText());
                    additionalInfo.setVisibility(View.VISIBLE);
                } else {
                    additionalInfo.setVisibility(View.GONE);
                }
            }

            // The button is used without a null check, so any layout used with this flag must
            // contain send_address_button.
            if (showSendButton) {
                sendButton.setVisibility(View.VISIBLE);
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position and address are read from the captured vehiclePlus when the
                        // button is clicked, not when the row is bound.
                        SendPositionHelper.getInstance().sendLocation((Activity) getContext(), vehiclePlus.getVehicle().getPosition(), vehiclePlus.getVehicle().getAddress(), vehiclePlus.getVehicle());
                    }
                });
            }
            // Unlike the optional views, the background layout is used in every row without a null
            // check. Its color comes from the vehicle itself, using the row's context.
            background.setCardBackgroundColor(vehiclePlus.getVehicle().getMonarchColor(getContext()));
            if (vehicleTypeImage != null) {
                vehicleTypeImage.setImageDrawable(Vehicle.getCarDrawable(getContext(), vehiclePlus.getVehicleType()));
            }
        }

        return convertView;
    }
}
