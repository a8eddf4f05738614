/*
 * Holds the views of one filter row, resolved once by id so callers can show or hide them without
 * repeated lookups. Six filter kinds (text, color, car, Hos, custom vehicle type and facility)
 * each get the same five views: back arrow, back separator, icon, title and secondary title. One
 * more separator belongs to the large vehicle list. The four setters override FilterViewHolder and
 * switch a button inherited from it between VISIBLE and GONE.
 */
package app.bottomsheet;

import android.view.View;

import com.brisazo.monarch.R;

public class FilterRowHolder extends FilterViewHolder {
	/**
	 * Each kind's group lists its five views in the same order, so adding a kind means five fields
	 * here and five lookups in the constructor.
	 */
	public View backArrowText;
	public View backSeparatorText;
	public View textIcon;
	public View titleText;
	public View titleSecondaryText;
	
	public View backArrowColor;
	public View backSeparatorColor;
	public View colorIcon;
	public View titleColor;
	public View titleSecondaryColor;
	
	public View backArrowCar;
	public View backSeparatorCar;
	public View carIcon;
	public View titleCar;
	public View titleSecondaryCar;
	
	public View backArrowHos;
	public View backSeparatorHos;
	public View hosIcon;
	public View titleHos;
	public View titleSecondaryHos;
	
	public View backArrowCustomVehicleType;
	public View backSeparatorCustomVehicleType;
	public View customVehicleTypesIcon;
	public View titleCustomVehicleType;
	public View titleSecondaryCustomVehicleType;
	
	public View backArrowFacility;
	public View backSeparatorFacility;
	public View facilitiesIcon;
	public View titleFacility;
	public View titleSecondaryFacility;
	
	/**
	 * Not tied to any filter kind.
	 */
	public View lastSeparatorVehicleListLarge;
	
	
	/**
	 * Lets FilterViewHolder bind its own views first, then resolves each field here. findViewById
	 * returns null for an id that v does not contain, so any field can be null when a layout lacks
	 * that view and must be checked before use.
	 */
	public FilterRowHolder(final View v) {
		super(v);		
		
		backArrowText = v.findViewById(R.id.filter_back_arrow_text);
		backSeparatorText = v.findViewById(R.id.filter_back_separator_text);
		textIcon = v.findViewById(R.id.filter_text_icon);
		titleText = v.findViewById(R.id.filter_title_text);
		titleSecondaryText = v.findViewById(R.id.filter_title_secondary_text);
		
		backArrowColor = v.findViewById(R.id.filter_back_arrow_color);
		backSeparatorColor = v.findViewById(R.id.filter_back_separator_color);
		colorIcon = v.findViewById(R.id.filter_color_icon);
		titleColor = v.findViewById(R.id.filter_title_color);
		titleSecondaryColor = v.findViewById(R.id.filter_title_secondary_color);
		
		backArrowCar = v.findViewById(R.id.filter_back_arrow_car);
		backSeparatorCar = v.findViewById(R.id.filter_back_separator_car);
		carIcon = v.findViewById(R.id.filter_car_icon);
		titleCar = v.findViewById(R.id.filter_title_car);
		titleSecondaryCar = v.findViewById(R.id.filter_title_secondary_car);
		
		backArrowHos = v.findViewById(R.id.filter_back_arrow_hos);
		backSeparatorHos = v.findViewById(R.id.filter_back_separator_hos);
		hosIcon = v.findViewById(R.id.filter_hos_icon);
		titleHos = v.findViewById(R.id.filter_title_hos);
		titleSecondaryHos = v.findViewById(R.id.filter_title_secondary_hos);
		
		backArrowCustomVehicleType = v.findViewById(R.id.filter_back_arrow_custom_vehicle_type);
		backSeparatorCustomVehicleType = v.findViewById(R.id.filter_back_separator_custom_vehicle_type);
		customVehicleTypesIcon = v.findViewById(R.id.filter_custom_vehicle_types_icon);
		titleCustomVehicleType = v.findViewById(R.id.filter_title_custom_vehicle_type);
		titleSecondaryCustomVehicleType = v.findViewById(R.id.filter_title_secondary_custom_vehicle_type);
		
		backArrowFacility = v.findViewById(R.id.filter_back_arrow_facility);
		backSeparatorFacility = v.findViewById(R.id.filter_back_separator_facility);
		facilitiesIcon = v.findViewById(R.id.filter_facilities_icon);
		titleFacility = v.findViewById(R.id.filter_title_facility);
		titleSecondaryFacility = v.findViewById(R.id.filter_title_secondary_facility);
		
		lastSeparatorVehicleListLarge = v.findViewById(R.id.last_separator_vehicle_list_large);
	}
	
	
	
	/**
	 * Toggles filterCarButton; GONE also removes the space it took in the row.
	 */
	@Override
	public void setTextFilterActive(boolean active) {
		if (active)
			filterCarButton.setVisibility(View.VISIBLE);
		else
			filterCarButton.setVisibility(View.GONE);
	}
	
	/**
	 * Toggles filterColorButton between VISIBLE and GONE.
	 */
	@Override
	public void setColorFilterActive(boolean active) {		
		if (active)
			filterColorButton.setVisibility(View.VISIBLE);
		else
			filterColorButton.setVisibility(View.GONE);
	}
	
	/**
	 * Toggles filterFacilitiesButton between VISIBLE and GONE.
	 */
	@Override
	public void setCarFilterActive(boolean active) {		
		if (active)
			filterFacilitiesButton.setVisibility(View.VISIBLE);
		else
			filterFacilitiesButton.setVisibility(View.GONE);
	}
	
	/**
	 * Toggles filterHosButton between VISIBLE and GONE.
	 */
	@Override
	public void setHosFilterActive(boolean active) {		
		if (active)
			filterHosButton.setVisibility(View.VISIBLE);
		else
			filterHosButton.setVisibility(View.GONE);
	}
}
