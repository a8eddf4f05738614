/*
 * Abstract RecyclerView holder for a filter panel. Its constructor looks up, by resource id, the
 * toggle buttons, the containers they open, the search field, the grids and the HOS lines, and
 * sets up the current asset group chip. Subclasses decide what switching each filter on or off
 * does through the abstract setters. The public flags and views let other code read and change the
 * panel directly. focusSearchInput gives the text field focus and raises the keyboard.
 */
package app.bottomsheet;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.adapters.ColorFilterAdapter;
import com.brisazo.monarch.adapters.CarTypeFilterAdapter;
import com.brisazo.monarch.adapters.IconFilterAdapter;
import com.brisazo.monarch.views.SettingsLineCompound;

import app.fleet.AssetGroupStore;
import app.fleet.ScreenType;

public abstract class FilterViewHolder extends RecyclerView.ViewHolder {

    public View filterContainer;
    public View currentAssetGroup;
    public TextView currentAssetGroupText;
    public View filterTextButton;
    public View filterColorButton;
    public View filterCarButton;
    public View filterHosButton;
    public View filterFacilitiesButton;
    public View filterCustomTypesButton;

    public View filterTextContainer;
    public View filterColorContainer;
    public View filterCarContainer;
    public View filterCustomTypesContainer;
    public View filterHosContainer;
    public View filterFacilityContainer;

    public EditText filterEditText;
    public View filterBadFilter;
    public GridView colorsGrid;
    public GridView carsGrid;
    public GridView customTypesGrid;
    /**
     * The three adapters are never assigned in this class. They stay null until a subclass or
     * other code sets them.
     */
    public IconFilterAdapter customTypeAdapter;
    public ColorFilterAdapter colorAdapter;
    public CarTypeFilterAdapter carTypeAdapter;
    /**
     * The six HOS lines are final, so they can only be bound here in the constructor. Each one is
     * a SettingsLineCompound found by id in the item view.
     */
    public final SettingsLineCompound hosOnDutyLine;
    public final SettingsLineCompound hosOffDutyLine;
    public final SettingsLineCompound hosSleepingLine;
    public final SettingsLineCompound hosDrivingLine;
    public final SettingsLineCompound hosInViolationLine;
    public final SettingsLineCompound noHosStatusLine;

    /**
     * Every filter flag starts false. Nothing in this class reads or changes the flags after that,
     * so keeping them in step with the panel is up to subclasses and callers.
     */
    public boolean textFilterOn = false;
    public boolean colorFilterOn = false;
    public boolean carFilterOn = false;
    public boolean hosFilterOn = false;
    public boolean facilityFilterOn = false;
    public boolean customTypeFilterOn=false;

    /**
     * Subclasses define what turning a filter on or off does for the text, color, car and HOS
     * filters. Facilities and custom types have flags and views here but no abstract setter.
     */
    public abstract void setTextFilterActive(boolean isActive);
    public abstract void setColorFilterActive(boolean isActive);
    public abstract void setCarFilterActive(boolean isActive);
    public abstract void setHosFilterActive(boolean isActive);

    public FilterViewHolder(View itemView) {
        super(itemView);

        filterContainer = itemView.findViewById(R.id.filter_contener);
        currentAssetGroup = itemView.findViewById(R.id.current_asset_group);
        currentAssetGroupText = itemView.findViewById(R.id.current_asset_group_text);
        // The group name is read once, when the holder is built, so a group chosen later does not
        // show here until a new holder is created. With no effective group, the chip is hidden and
        // gets no click listener.
        if (AssetGroupStore.getEffectiveGroupName() == null) {
            currentAssetGroup.setVisibility(View.GONE);
        } else {
            currentAssetGroup.setVisibility(View.VISIBLE);
            currentAssetGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the chip opens the group selection screen, using the item view's
                    // context.
                    NavigationActivity.changeFragment(itemView.getContext(), ScreenType.GROUP_SELECTION);
                }
            });
            currentAssetGroupText.setText(AssetGroupStore.getEffectiveGroupName());
        }
        // findViewById returns null for an id that is absent from the inflated item layout, and
        // the field then keeps that null.
        filterTextButton = itemView.findViewById(R.id.filter_text_button);
        filterColorButton = itemView.findViewById(R.id.filter_color_button);
        filterCarButton = itemView.findViewById(R.id.filter_car_button);
        filterHosButton = itemView.findViewById(R.id.filter_hos_button);
        filterFacilitiesButton = itemView.findViewById(R.id.filter_facilities_button);
        filterCustomTypesButton=itemView.findViewById(R.id.filter_custom_vehicle_types_button);

        filterTextContainer = itemView.findViewById(R.id.filter_contener_textsearch);
        filterColorContainer = itemView.findViewById(R.id.filter_contener_colors);
        filterCarContainer = itemView.findViewById(R.id.filter_contener_cars);
        filterCustomTypesContainer = itemView.findViewById(R.id.filter_container_custom_vehicle_types);
        filterHosContainer = itemView.findViewById(R.id.filter_contener_hos);
        filterFacilityContainer = itemView.findViewById(R.id.filter_contener_facility);

        filterEditText = itemView.findViewById(R.id.filter_edit_text);
        filterBadFilter = itemView.findViewById(R.id.filter_bad_filter);
        colorsGrid = itemView.findViewById(R.id.filter_colors_grid);
        carsGrid = itemView.findViewById(R.id.filter_cars_grid);
        customTypesGrid = itemView.findViewById(R.id.filter_custom_vehicle_types_grid);
        hosOnDutyLine = itemView.findViewById(R.id.filter_hos_on_duty);
        hosOffDutyLine = itemView.findViewById(R.id.filter_hos_off_duty);
        hosSleepingLine = itemView.findViewById(R.id.filter_hos_sleeping);
        hosDrivingLine = itemView.findViewById(R.id.filter_hos_driving);
        hosInViolationLine = itemView.findViewById(R.id.filter_hos_in_violation);
        noHosStatusLine = itemView.findViewById(R.id.filter_no_hos_status);

    }

    /**
     * Moves input to the text filter field and asks the system to show the soft keyboard for it.
     */
    public void focusSearchInput() {
        Context context = filterEditText.getContext();
        // Focus is requested first because showSoftInput acts on the view that should receive
        // input. SHOW_IMPLICIT marks the request as implicit, so the system may decline to show
        // the keyboard.
        filterEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(filterEditText, InputMethodManager.SHOW_IMPLICIT);
    }
}
