/*
 * Shows one vehicle's details as an expanding card: it looks up the card's views once, fills them
 * from the vehicle, and animates the card in and out around the map. Each bound optional row adds
 * a fixed amount to cardHeight. runWhenLoaded later turns that total into the target height of the
 * expand animation. Resuming the fragment or selecting a vehicle item starts FetchVehicleTask,
 * which reloads the vehicle by id off the main thread and then calls bindVehicleData again. The
 * fragment therefore repaints whenever fresher data is found.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.sugarModel.Message;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.views.CameraIconView;
import com.brisazo.monarch.views.MessageSendBox;
import com.brisazo.monarch.views.StripedBackgroundLinearLayout;

import app.fleet.AnimationUtils;
import app.fleet.IconColorScheme;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;
import app.fleet.SendPositionHelper;

public class VehicleFragment extends DownloadingFragment {
    /**
     * Estimated card content height in dp: 25 for each visible optional row plus a fixed 36,
     * converted to pixels only when the card is laid out.
     */
    private int cardHeight;
    /**
     * True when the arguments say the card was opened from the vehicle list; it picks the
     * height-expand animation instead of the fade-in.
     */
    private boolean movedFromList = false;
    private ViewHolder viewHolder;

    /**
     * Shows or hides viewHeader by whether text is blank, and writes the text only when it is
     * shown. Blank text leaves the old text in place behind the hidden header. Several callers
     * pass the same view as both arguments, so the text view hides itself.
     */
    private void setOptionalText(TextView view, View viewHeader, String text) {
        // A missing view in the layout makes this a no-op, and such a row adds nothing to
        // cardHeight.
        if (view == null) return;

        if (viewHeader == null) return;

        if (MapUtils.isBlank(text)) {
            viewHeader.setVisibility(View.GONE);
        } else {
            viewHeader.setVisibility(View.VISIBLE);

            // Each shown row grows the card by 25 dp.
            cardHeight += 25;
            view.setText(text);
        }
    }

    /**
     * Binds a label/value row and then its leading icon. If the icon view is missing, the whole
     * row is skipped, including the label and value.
     */
    private void bindRow(View iconView, View labelView, TextView textView, String text) {
        if (iconView == null) return;

        bindOptionalRow(labelView, textView, text);

        // The icon uses a plain null/empty test, while bindOptionalRow uses MapUtils.isBlank, so
        // the two checks can differ for some inputs.
        if (text == null || text.equals("")) {
            iconView.setVisibility(View.GONE);
            return;
        }

        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the label and value visibility in step. Both are hidden for blank text, or both shown
     * with the text written and 25 dp added to cardHeight.
     */
    private void bindOptionalRow(View labelView, TextView textView, String text) {
        if (textView == null) return;

        if (labelView == null) return;

        if (MapUtils.isBlank(text)) {
            labelView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        } else {
            labelView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);

            cardHeight += 25;
            textView.setText(text);
        }
    }

    /**
     * Builds a google.navigation URI from the vehicle's latitude and longitude, for example
     * q=48.1,17.1, and restricts the intent to the Google Maps package.
     */
    private void openNavigation() {
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + vehicle.getLat() + "," + vehicle.getLon());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout; the holder looks up every child view once so later
        // rebinds don't search the tree again.
        final View result = super.onCreateView(inflater, container, savedInstanceState);
        viewHolder = new ViewHolder(result);

        // A missing key defaults to false, which gives the fade-in path.
        movedFromList = getArguments().getBoolean("MOVED_FROM_LIST", false);

        // Clears the flag on the activity after reading it, so a later card shown without the flag
        // does not replay the expand animation.
        getDownloadingActivity().putFlag("MOVED_FROM_LIST", false);

        // Binding happens synchronously here so that cardHeight is set before the first global
        // layout that runWhenLoaded waits for.
        loadCameraStatus(vehicle);
        bindVehicleData();
        return result;
    }

    @Override
    public String getTitle(Context context) {
        // Returns null when no vehicle is set. The title is the localized label followed by the
        // vehicle name wrapped in the accent colour.
        if (vehicle != null) {
            return context.getString(R.string.vehicle_name) + ": " + MapUtils.wrapAccentColor(context, vehicle.getVehicleName());
        }

        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Treating resume as a VEHICLE selection triggers a fresh reload and rebind each time the
        // fragment comes back.
        onItemSelected(ItemSelectionListener.ItemKind.VEHICLE);
    }

    @Override
    public void runWhenLoaded(final AnimationUtils.AnimationEndListener2 after) {
        // With animations off, the final visible state is applied at once and the callback runs
        // synchronously.
        if (!AnimationUtils.animationsEnabled) {
            onFragmentResumed();
            if (after != null) {
                after.onAnimationEnd();
            }
            return;
        }

        // The animation must wait for a layout pass so the views have real sizes and cardHeight is
        // already summed by bindVehicleData.
        viewHolder.vehicleContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private void onExpandFinished(AnimationUtils.AnimationEndListener2 after) {
                        showMapContent();
                        if (after != null) {
                            after.onAnimationEnd();
                        }
                    }

                    private void onFadeFinished(AnimationUtils.AnimationEndListener2 after) {
                        showMapContent();
                        if (after != null) {
                            after.onAnimationEnd();
                        }
                    }

                    @Override
                    public void onGlobalLayout() {
                        // Ensure we call this only once
                        viewHolder.vehicleContent.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);

                        // The layout can finish after the fragment has detached. Without an
                        // activity there is nothing to resolve pixels from, and the callback is
                        // then never run.
                        if (getActivity() == null) return;

                        // Example: engine and velocity rows shown and nothing else gives 25 + 25 +
                        // 36 = 86 dp, which becomes the expand target in pixels.
                        int vehicleContentHeight = MapUtils.dpToPx(getActivity(), cardHeight);

                        // From the list, the card grows from the list item's content height to the
                        // computed height over 300 ms. Otherwise it snaps to wrap_content and only
                        // the border fades in. Both paths end by showing the map content and then
                        // calling after.
                        if (movedFromList) {
                            AnimationUtils.animateHeight(viewHolder.vehicleContent,
                                    (int) getActivity().getResources().getDimension(R.dimen.vehicle_list_item_content_height),
                                    vehicleContentHeight, () -> onExpandFinished(after), false, true, 300, true);
                        } else {
                            viewHolder.vehicleContent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            viewHolder.vehicleContent.setAlpha(1f);
                            AnimationUtils.fadeIn(viewHolder.border, 0, 300, "", () -> onFadeFinished(after));
                        }

                        //hide message send box
                        AnimationUtils.fadeOut(viewHolder.messageSendBox, 0, 300, "");
                    }
                });
    }

    @Override
    public void onItemSelected(ItemSelectionListener.ItemKind kind) {
        // The superclass handling runs first, then a reload starts for both the list-level and
        // single-vehicle kinds.
        super.onItemSelected(kind);

        if (kind == ItemSelectionListener.ItemKind.VEHICLES ||
                kind == ItemSelectionListener.ItemKind.VEHICLE) {
            new FetchVehicleTask().execute();
        }
    }

    @Override
    public void runAfterHide(AnimationUtils.AnimationEndListener2 after) {
        // With animations off, the callback runs immediately without any hide animation.
        if (!AnimationUtils.animationsEnabled) {
            if (after != null) after.onAnimationEnd();
            return;
        }

        // Without a holder the method returns without calling after, so the caller's continuation
        // does not run.
        if (viewHolder == null) return;

        // Only the slide's completion triggers the callback. The rotations started below run
        // alongside it and are not awaited.
        AnimationUtils.animateSlide(viewHolder.mapBorder,
                View.VISIBLE,
                "",
                450,
                () -> runCallback(after));

        AnimationUtils.animateRotation(viewHolder.border, 135, "", 360 - 45);

        // The send box is rotated only when it is not already translated.
        if (!viewHolder.messageSendBox.getTranslated()) {
            AnimationUtils.animateRotation(viewHolder.messageSendBox, 360, "", 89);
        }
    }

    @Override
    public void onFragmentResumed() {
        super.onFragmentResumed();

        // Restores the card's natural height and full opacity, the same end state the fade path
        // sets, for when no animation runs.
        viewHolder.vehicleContent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        viewHolder.vehicleContent.setAlpha(1);

        showMapContent();
    }

    @SuppressLint("StringFormatInvalid")
    public void bindVehicleData() {
        // Runs both from onCreateView and after each background reload. Without a vehicle, a
        // holder or an attached fragment, there is nothing to bind or no resources to read.
        if (vehicle == null || viewHolder == null) return;

        if (!isAdded()) return;

        viewHolder.cameraIcon.bindVideoPlayer(vehicle);
        viewHolder.cameraExoIcon.bindExoPlayer(vehicle);

        viewHolder.moreIcon.setImageResource(R.drawable.ic_circle_with_minus);

        // These header calls add to cardHeight, but the reset further down discards those amounts.
        setOptionalText(viewHolder.driverName, viewHolder.driverName, vehicle.getDriverName());
        setOptionalText(viewHolder.vehicleName, viewHolder.titleBar, vehicle.getVehicleName());
        setOptionalText(viewHolder.address, viewHolder.address, vehicle.getAddress());

        // The location row is not counted in cardHeight. Its text comes from a format string with
        // the location inserted.
        if (MapUtils.isNotBlank(vehicle.getLocation())) {
            viewHolder.location.setVisibility(View.VISIBLE);
            viewHolder.location.setText(getResources().getString(R.string.location_label, vehicle.getLocation()));
        } else {
            viewHolder.location.setVisibility(View.GONE);
        }

        setOptionalText(viewHolder.timeOfLastBlip, viewHolder.timeOfLastBlip, vehicle.getTimeOfLastBlip(getActivity()));
        setOptionalText(viewHolder.beenHere, viewHolder.beenHere, vehicle.getTimeOfBeenThere(getActivity()));

        // add OnClick listener
        viewHolder.sendLocation.setOnClickListener(this::onSendLocationClick);
        viewHolder.navigate.setOnClickListener(this::onNavigateClick);
        viewHolder.location.setOnClickListener(this::onLocationTextClick);


        String engine = getString(vehicle.isEngine() ? R.string.engineOn : R.string.engineOff);
        // The velocity is cast to int before formatting, which truncates it; for example 57.9 is
        // shown as 57.
        String velocity = getString(R.string.velocity, (int) vehicle.getVelocity());
        // The colour scheme is derived from the vehicle's line colour and later tints the title
        // bar and both borders.
        IconColorScheme iconColorScheme = IconColorScheme.fromName(getActivity(), vehicle.getLineColor());

        // Only rows bound from this point on, plus the fixed 36 added below, make up the height
        // used by the expand animation.
        cardHeight = 0;
        // Engine, velocity and ELD status rows carry an icon. The rest are label/value pairs only.
        bindRow(viewHolder.engineIcon, viewHolder.engineLabel, viewHolder.engine, engine);
        bindRow(viewHolder.velocityIcon, viewHolder.velocityLabel, viewHolder.velocity, velocity);

        bindRow(viewHolder.eldStatusIcon, viewHolder.eldStatusLabel, viewHolder.eldStatus, vehicle.getEldStatusText(getActivity()));

        bindOptionalRow(viewHolder.hosLabel, viewHolder.hos, vehicle.getHosStatusName(getActivity()));

        bindOptionalRow(viewHolder.temperatureLabel, viewHolder.temperature, vehicle.getTemperaturea());
        bindOptionalRow(viewHolder.temperature2Label, viewHolder.temperature2, vehicle.getTemperatureb());

        bindOptionalRow(viewHolder.vinLabel, viewHolder.vin, vehicle.getVin());
        bindOptionalRow(viewHolder.plateNumberLabel, viewHolder.plateNumber, vehicle.getPlateNumber());

        // Both meters are rounded to one decimal in the default locale; for example 1234.56
        // becomes 1234.6.
        bindOptionalRow(viewHolder.odometerLabel, viewHolder.odometer, formatDecimal(vehicle.getOdometer(), 1));
        bindOptionalRow(viewHolder.tripmeterLabel, viewHolder.tripmeter, formatDecimal(vehicle.getTripometer(), 1));

        // These rows are bound only for this vehicle type. For other vehicles their visibility
        // stays as the layout defines it, and they add nothing to cardHeight.
        if (vehicle.isGenesis()) {
            bindOptionalRow(viewHolder.statusLabel, viewHolder.status, vehicle.getGenStatus());
            bindOptionalRow(viewHolder.attachmentLabel, viewHolder.attachment, vehicle.getGenAttachment());
            bindOptionalRow(viewHolder.dailyJawCloseCyclesLabel, viewHolder.dailyJawCloseCycles, vehicle.getGenJawCloseCyclesDay());
            bindOptionalRow(viewHolder.dailyRotationLabel, viewHolder.dailyRotation, vehicle.getGenRotCyclesDay());
            bindOptionalRow(viewHolder.highPressureEventsLabel, viewHolder.highPressureEvents, vehicle.getGenJawOpenHighPressCount());
            bindOptionalRow(viewHolder.jawOilTempLabel, viewHolder.jawOilTemp, vehicle.getFormattedJawOilTemperature(requireContext()));
            bindOptionalRow(viewHolder.rotationOilTempLabel, viewHolder.rotationOilTemp, vehicle.getFormattedRotOilTemperature(requireContext()));
            bindOptionalRow(viewHolder.totalJawCloseCyclesLabel, viewHolder.totalJawCloseCycles, vehicle.getGenJawCloseLifetime());
            bindOptionalRow(viewHolder.totalHoursLabel, viewHolder.totalHours, vehicle.getGenHoursLifetime());
        }

        viewHolder.messageSendBox.setVehicleID(vehicle.getVehicleId());

        // A fixed 28 + 8 dp is added for the card parts that are always present.
        cardHeight += 28 + 8;

        viewHolder.titleBar.setCardBackgroundColor(iconColorScheme);
        viewHolder.border.setBackgroundColor(iconColorScheme.primaryColor);
        viewHolder.mapBorder.setBackgroundColor(iconColorScheme.primaryColor);
        // After each send, whatever the outcome, the box is given the current vehicle id again.
        // The vehicle field may have been replaced by a reload in the meantime.
        viewHolder.messageSendBox.setMessageSendingListener(new MessageSendBox.MessageSendingListener() {
            @Override
            public void onSendResult(Message message, boolean success) {
                viewHolder.messageSendBox.setVehicleID(vehicle.getVehicleId());
            }
        });

        ((NavigationActivity) getActivity()).setTitle(getTitle(getActivity()));
    }

    private void onNavigateClick(View view) {
        openNavigation();
    }

    private void onLocationTextClick(View view) {
        // Sends the same position, address and vehicle as onSendLocationClick, so the location
        // text and the send button behave the same.
        SendPositionHelper.getInstance().sendLocation(getActivity(), vehicle.getPosition(), vehicle.getAddress(), vehicle);
    }

    /**
     * Static null-safe wrapper so lambdas can pass the callback without repeating the check.
     */
    private static void runCallback(AnimationUtils.AnimationEndListener2 after) {
        if (after != null) {
            after.onAnimationEnd();
        }
    }

    private String formatDecimal(Double value, int decimals) {
        // Builds a format such as "%.1f" from the decimal count and formats with the default
        // locale.
        return String.format("%." + decimals + "f", value);
    }

    private void onSendLocationClick(View view) {
        SendPositionHelper.getInstance().sendLocation(getActivity(), vehicle.getPosition(), vehicle.getAddress(), vehicle);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Holds every card child view, looked up once from the inflated root. Any lookup can be null
     * when a layout lacks that id, which is why the binding helpers check their views for null.
     */
    private class ViewHolder {
        private final View border;
        private final View mapBorder;
        private final CameraIconView cameraIcon;
        private final CameraIconView cameraExoIcon;
        private final ImageView moreIcon;
        private final StripedBackgroundLinearLayout titleBar;
        private final TextView vehicleName;
        private final TextView driverName;
        private final TextView address;
        private final TextView location;
        private final View sendLocation;
        private final View navigate;
        private final TextView timeOfLastBlip;
        private final TextView beenHere;
        private final MessageSendBox messageSendBox;
        private final View engineIcon;
        private final View engineLabel;
        private final TextView engine;
        private final View hosLabel;
        private final TextView hos;
        private final View velocityIcon;
        private final View velocityLabel;
        private final TextView velocity;
        private final View temperatureLabel;
        private final TextView temperature;
        private final View temperature2Label;
        private final TextView temperature2;
        private final TextView plateNumberLabel;
        private final TextView vinLabel;
        private final TextView plateNumber;
        private final TextView vin;
        private final View vehicleContent;
        private final TextView odometerLabel;
        private final TextView tripmeterLabel;
        private final TextView statusLabel;
        private final TextView attachmentLabel;
        private final TextView dailyJawCloseCyclesLabel;
        private final TextView dailyRotationLabel;
        private final TextView highPressureEventsLabel;
        private final TextView jawOilTempLabel;
        private final TextView rotationOilTempLabel;
        private final TextView totalJawCloseCyclesLabel;
        private final TextView totalHoursLabel;
        private final TextView odometer;
        private final TextView tripmeter;
        private final TextView status;
        private final TextView attachment;
        private final TextView dailyJawCloseCycles;
        private final TextView dailyRotation;
        private final TextView highPressureEvents;
        private final TextView jawOilTemp;
        private final TextView rotationOilTemp;
        private final TextView totalJawCloseCycles;
        private final TextView totalHours;
        private final TextView eldStatusLabel;
        private final View eldStatusIcon;
        private final TextView eldStatus;

        private ViewHolder(View view) {
            border = view.findViewById(R.id.border);
            mapBorder = view.findViewById(R.id.map_border);
            cameraIcon = view.findViewById(R.id.camera_icon);
            cameraExoIcon = view.findViewById(R.id.camera_exo_icon);
            moreIcon = view.findViewById(R.id.more_icon);
            titleBar = view.findViewById(R.id.vehicle_card_title);
            vehicleName = view.findViewById(R.id.vehicle_name);
            driverName = view.findViewById(R.id.driver_name);
            address = view.findViewById(R.id.address);
            location = view.findViewById(R.id.location);
            sendLocation = view.findViewById(R.id.send_location);
            navigate = view.findViewById(R.id.navigate);
            timeOfLastBlip = view.findViewById(R.id.time_of_last_blip);
            beenHere = view.findViewById(R.id.been_here);
            messageSendBox = view.findViewById(R.id.message_send_box);
            engineIcon = view.findViewById(R.id.engine_icon);
            engineLabel = view.findViewById(R.id.engine_label);
            engine = view.findViewById(R.id.engine);
            hosLabel = view.findViewById(R.id.hos_label);
            hos = view.findViewById(R.id.hos);
            velocityIcon = view.findViewById(R.id.velocity_icon);
            velocityLabel = view.findViewById(R.id.velocity_label);
            velocity = view.findViewById(R.id.velocity);
            temperatureLabel = view.findViewById(R.id.temperature_label);
            temperature = view.findViewById(R.id.temperature);
            temperature2Label = view.findViewById(R.id.temperature2_label);
            temperature2 = view.findViewById(R.id.temperature2);
            plateNumberLabel = view.findViewById(R.id.plate_number_label);
            vinLabel = view.findViewById(R.id.vin_label);
            plateNumber = view.findViewById(R.id.plate_number);
            vin = view.findViewById(R.id.vin);
            vehicleContent = view.findViewById(R.id.vehicle_content);
            odometerLabel = view.findViewById(R.id.odometer_label);
            tripmeterLabel = view.findViewById(R.id.tripmeter_label);
            statusLabel = view.findViewById(R.id.status_label);
            attachmentLabel = view.findViewById(R.id.attachement_label);
            dailyJawCloseCyclesLabel = view.findViewById(R.id.daily_jaw_close_cycels_label);
            dailyRotationLabel = view.findViewById(R.id.daily_rotation_label);
            highPressureEventsLabel = view.findViewById(R.id.high_pressure_events_label);
            jawOilTempLabel = view.findViewById(R.id.jaw_oil_temp_label);
            rotationOilTempLabel = view.findViewById(R.id.rotation_oil_temp_label);
            totalJawCloseCyclesLabel = view.findViewById(R.id.total_jaw_close_cycles_label);
            totalHoursLabel = view.findViewById(R.id.total_hours_label);
            odometer = view.findViewById(R.id.odometer);
            tripmeter = view.findViewById(R.id.tripmeter);
            status = view.findViewById(R.id.status);
            attachment = view.findViewById(R.id.attachement);
            dailyJawCloseCycles = view.findViewById(R.id.daily_jaw_close_cycels);
            dailyRotation = view.findViewById(R.id.daily_rotation);
            highPressureEvents = view.findViewById(R.id.high_pressure_events);
            jawOilTemp = view.findViewById(R.id.jaw_oil_temp);
            rotationOilTemp = view.findViewById(R.id.rotation_oil_temp);
            totalJawCloseCycles = view.findViewById(R.id.total_jaw_close_cycles);
            totalHours = view.findViewById(R.id.total_hours);
            eldStatusLabel = view.findViewById(R.id.eld_status_label);
            eldStatusIcon = view.findViewById(R.id.eld_status_icon);
            eldStatus = view.findViewById(R.id.eld_status);
        }
    }

    /**
     * Reloads the vehicle by id in the background and rebinds on the main thread when done.
     */
    private class FetchVehicleTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Nothing is loaded without a current vehicle, and a lookup that finds nothing keeps
            // the existing object. This way a missing record never blanks the card.
            if (vehicle != null) {
                Vehicle mostFreshVehicleCopy = Vehicle.getById(vehicle.getVehicleId());
                if (mostFreshVehicleCopy != null) {
                    vehicle = mostFreshVehicleCopy;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the background step, so view updates are allowed here.
            // bindVehicleData's own checks cover a fragment that detached while loading.
            bindVehicleData();
        }
    }
}
