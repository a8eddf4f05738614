/*
 * Shows one driver's profile and four expandable score sections, each opening to a fixed-height
 * detail panel. The driver id comes from the fragment arguments; loadDriver starts a loader only
 * when DownloadingActivity reports the device online, and broadcast receivers registered between
 * onStart and onStop react to download success or failure. Every fill of the views goes through
 * bindDriver, which reads the driver from DriverSugar.getByID rather than from the loader result.
 * Which sections are open is kept in four flags, saved across recreation and reapplied without
 * animation in onStart. One shared animating flag blocks all toggles while any expand or collapse
 * runs.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.loaders.DownloadingLoader;
import com.brisazo.monarch.sugarModel.DriverSugar;

import app.fleet.AnimationUtils;
import app.fleet.AppBroadcasts;
import app.fleet.ItemSelectionListener.ItemKind;
import app.fleet.MapUtils;

public class DriverDetailsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks
{
	TextView nameText, scoreText;
	TextView homeAddressText, phoneText, mailText;
	DriverSugar driver;
	View headerView;
	View driverDetailList, listContainer, progressBar;
	/**
	 * Target height in pixels of an open detail panel, set at the end of onCreateView and used
	 * both by toggleDetails and by onStart when it reopens panels.
	 */
	int detailHeight;
	/**
	 * True when the matching section is open; restored in onCreate and flipped by that section's
	 * click listeners.
	 */
	boolean hosExpanded, speedingExpanded, idlingExpanded, greenExpanded;
	/**
	 * animating is shared by all four sections, so a tap on any header or panel is ignored until
	 * the running animation's end listener clears it; firstLoad limits the reveal animation to the
	 * first successful download.
	 */
	boolean animating, firstLoad = true;
	/**
	 * Read in onCreateView from the arguments and used both as the loader's DRIVER_ID and as the
	 * key for DriverSugar.getByID.
	 */
	int driverId;
	NestedScrollView scrollView;
	
	View warehouseContainer, driverCodeContainer, assignedVehicleContainer, licenseTypeContainer, licenseNumberContainer, homeAddressContainer, phoneContainer, cellContainer, mailContainer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_driver_details, container, false);
		headerView = view.findViewById(R.id.settings_list_header);
		driverDetailList = view.findViewById(R.id.driver_detail_list);
		listContainer = view.findViewById(R.id.list_contener);
		scrollView = (NestedScrollView) view.findViewById(R.id.nested_scroll_drivers);
		progressBar = view.findViewById(R.id.progress_bar);
		
		nameText = (TextView) view.findViewById(R.id.name);
		scoreText = (TextView) view.findViewById(R.id.score);
		warehouseNameText = (TextView) view.findViewById(R.id.warehouse_name);
		driverCodeText = (TextView) view.findViewById(R.id.driver_code);
		assignedVehicleText = (TextView) view.findViewById(R.id.assigned_vehicle);
		licenseTypeText = (TextView) view.findViewById(R.id.license_type);
		licenseNumberText = (TextView) view.findViewById(R.id.license_number);
		homeAddressText = (TextView) view.findViewById(R.id.home_address);
		phoneText = (TextView) view.findViewById(R.id.phone);
		cellText = (TextView) view.findViewById(R.id.cell);
		mailText = (TextView) view.findViewById(R.id.mail);
		
		warehouseContainer = view.findViewById(R.id.warehouse_name_contener);
		driverCodeContainer = view.findViewById(R.id.driver_code_contener);
		assignedVehicleContainer = view.findViewById(R.id.assigned_vehicle_contener);
		licenseTypeContainer = view.findViewById(R.id.license_type_contener);
		licenseNumberContainer = view.findViewById(R.id.license_number_contener);
		
		homeAddressContainer = view.findViewById(R.id.home_address_contener);
		phoneContainer = view.findViewById(R.id.phone_contener);
		cellContainer = view.findViewById(R.id.cell_contener);
		mailContainer = view.findViewById(R.id.mail_contener);
		
		//header 1
		hosScoreText = (TextView) view.findViewById(R.id.hos);
		hosContainer = view.findViewById(R.id.hos_contener);
		hosDetailsContainer = view.findViewById(R.id.hos_details_contener);
		// The header and its detail panel both toggle the same flag, so a tap on either closes an
		// open section. The flag is flipped inside the argument, before toggleDetails runs, so
		// toggleDetails receives the new state.
		hosContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(animating)
				{
					return;
				}
				toggleDetails(hosExpanded = !hosExpanded, hosDetailsContainer);
			}
		});
		hosDetailsContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(animating)
				{
					return;
				}
				toggleDetails(hosExpanded = !hosExpanded, hosDetailsContainer);
			}
		});
		violationsText = (TextView) view.findViewById(R.id.violations);
		violationsUnder5Text = (TextView) view.findViewById(R.id.violations_under5);
		violationsOver5Text = (TextView) view.findViewById(R.id.violations_over5);
		missingPretripText = (TextView) view.findViewById(R.id.missing_pretrip);
		shortPretripText = (TextView) view.findViewById(R.id.short_pretrip);
		
		//header 2
		speedingScoreText = (TextView) view.findViewById(R.id.speeding);
		speedingContainer = view.findViewById(R.id.speeding_contener);
		speedingDetailsContainer = view.findViewById(R.id.speeding_details_contener);
		speedingContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(animating)
				{
					return;
				}
				toggleDetails(speedingExpanded = !speedingExpanded, speedingDetailsContainer);
			}
		});
		speedingDetailsContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(animating)
				{
					return;
				}
				toggleDetails(speedingExpanded = !speedingExpanded, speedingDetailsContainer);
			}
		});
		speedIncidentsText = (TextView) view.findViewById(R.id.speed_incydents_count);
		milesTraveledText1 = (TextView) view.findViewById(R.id.miles_traveled1);
		speedAvgText = (TextView) view.findViewById(R.id.speed_avg_per_mile);
		speedViolations10Text = (TextView) view.findViewById(R.id.speed_vilations10);
		speedViolations20Text = (TextView) view.findViewById(R.id.speed_vilations20);
		
		//header 3
		idlingScoreText = (TextView) view.findViewById(R.id.idling);
		idlingContainer = view.findViewById(R.id.idling_contener);
		idlingDetailsContainer = view.findViewById(R.id.idling_details_contener);
		idlingContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(animating)
				{
					return;
				}
				toggleDetails(idlingExpanded = !idlingExpanded, idlingDetailsContainer);
			}
		});
		idlingDetailsContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(animating)
				{
					return;
				}
				toggleDetails(idlingExpanded = !idlingExpanded, idlingDetailsContainer);
			}
		});
		milesTraveledText2 = (TextView) view.findViewById(R.id.miles_traveled2);
		idleTotalText = (TextView) view.findViewById(R.id.idle_tot);
		idleCountText = (TextView) view.findViewById(R.id.idle_count);
		idleAvgText = (TextView) view.findViewById(R.id.idle_avg);
		idleMaxText = (TextView) view.findViewById(R.id.idle_max);
		
		//header 4
		greenScoreText = (TextView) view.findViewById(R.id.green);
		greenContainer = view.findViewById(R.id.green_contener);
		greenDetailsContainer = view.findViewById(R.id.green_details_contener);
		greenContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(animating)
				{
					return;
				}
				toggleDetails(greenExpanded = !greenExpanded, greenDetailsContainer);
				// After toggling the green section, waits 500 ms and then scrolls so the bottom of
				// its detail panel is in view. This happens on both expand and collapse, and only
				// when the header is tapped, not the panel.
				scrollView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						scrollView.smoothScrollTo(0, greenDetailsContainer.getBottom());
					}
				}, 500);
			}
		});
		greenDetailsContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(animating)
				{
					return;
				}
				toggleDetails(greenExpanded = !greenExpanded, greenDetailsContainer);
			}
		});
		acceleratingText = (TextView) view.findViewById(R.id.accelerating);
		brakingText = (TextView) view.findViewById(R.id.braking);
		milesTraveledText3 = (TextView) view.findViewById(R.id.miles_traveled3);
		averageGreenText = (TextView) view.findViewById(R.id.average_green);
		extremelySevereText = (TextView) view.findViewById(R.id.extremly_severe);
		
		// Requires the arguments bundle to be set; if the key is absent, Bundle.getInt returns 0
		// and that id is looked up.
		driverId = getArguments().getInt(DriverSugar.class.getName());
		loadDriver();
		// Room for five rows of 18 dp each. For example, if dpToPx turns 18 dp into 36 px, panels
		// open to 180 px.
		detailHeight = MapUtils.dpToPx(getActivity(), 18) * 5;//5 because max 5 strings in list
		
		return view;
	}
	
	/**
	 * When offline, it returns before the progress bar is shown or a loader is started, so the
	 * screen shows only what bindDriver finds locally. initLoader reuses an existing loader with
	 * the same id instead of creating a new one.
	 */
	private void loadDriver()
	{
		if(!DownloadingActivity.updateOnlineState(getActivity()))
		{
			return;
		}
		
		progressBar.setVisibility(View.VISIBLE);
		Bundle data = new Bundle();
		data.putInt("DRIVER_ID", driverId);
		getLoaderManager().initLoader(DownloadingLoader.DRIVER_LOADER, data, this);
	}
	
	/**
	 * Runs on a download-success broadcast. It handles only DRIVERS and ignores other item kinds.
	 * It rebinds from the local store, reveals the list with animation only on the first load, or
	 * makes it visible each time when animations are off, and then hides the progress bar.
	 */
	BroadcastReceiver driverUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ItemKind type = (ItemKind) intent.getSerializableExtra("DATA_TYPE");
			if(type == ItemKind.DRIVERS)
			{
				bindDriver();
				
				if(AnimationUtils.animationsEnabled)
				{
					if(firstLoad)
					{
						AnimationUtils.reveal(driverDetailList);
						firstLoad = false;
					}
				}
				else
				{
					driverDetailList.setVisibility(View.VISIBLE);
				}
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	/**
	 * Registered for download failures. For DRIVERS it only hides the progress bar and leaves the
	 * shown data as it was.
	 */
	BroadcastReceiver driverRefreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ItemKind type = (ItemKind) intent.getSerializableExtra("DATA_TYPE");
			if(type == ItemKind.DRIVERS)
			{
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	@Override
	public void onStop()
	{
		// Receivers are unregistered before super.onStop, mirroring onStart, so no broadcast
		// reaches the views while the fragment is stopped.
		AppBroadcasts.unregisterReceiver(getActivity(), driverUpdateReceiver);
		AppBroadcasts.unregisterReceiver(getActivity(), driverRefreshReceiver);
		
		super.onStop();
	}
	
	@Override
	public void onStart()
	{
		// Registers receivers after super.onStart. Open sections are then restored by setting
		// height and visibility directly, with no animation. This runs after onCreate has restored
		// the flags and after onCreateView has computed detailHeight.
		super.onStart();
		AppBroadcasts.registerDownloadSuccessReceiver(getActivity(), driverUpdateReceiver);
		AppBroadcasts.registerDownloadFailureReceiver(getActivity(), driverRefreshReceiver);
		
		if(hosExpanded)
		{
			hosDetailsContainer.setVisibility(View.VISIBLE);
			hosDetailsContainer.getLayoutParams().height = detailHeight;
			hosDetailsContainer.requestLayout();
		}
		
		if(speedingExpanded)
		{
			speedingDetailsContainer.setVisibility(View.VISIBLE);
			speedingDetailsContainer.getLayoutParams().height = detailHeight;
			speedingDetailsContainer.requestLayout();
		}
		
		if(idlingExpanded)
		{
			idlingDetailsContainer.setVisibility(View.VISIBLE);
			idlingDetailsContainer.getLayoutParams().height = detailHeight;
			idlingDetailsContainer.requestLayout();
		}
		
		if(greenExpanded)
		{
			greenDetailsContainer.setVisibility(View.VISIBLE);
			greenDetailsContainer.getLayoutParams().height = detailHeight;
			greenDetailsContainer.requestLayout();
		}
		
		// Shows any locally stored copy at once, before a download broadcast arrives.
		bindDriver();
	}
	
	/**
	 * Returns false without touching any view when the TextView or container is null. A null or
	 * empty text hides the whole row with GONE, so it takes no space. Otherwise it sets the text,
	 * shows the row and returns true. bindDriver ignores the return value.
	 */
	private boolean setDetailRow(TextView textView, View container, String text)
	{
		if(textView == null)
		{
			return false;
		}
		
		if(container == null)
		{
			return false;
		}
		
		if(text == null || text.equals(""))
		{
			container.setVisibility(View.GONE);
			return false;
		}
		
		textView.setText(text);
		container.setVisibility(View.VISIBLE);
		return true;
	}
	
	/**
	 * Reads the driver again from DriverSugar by driverId each time it runs and leaves every view
	 * unchanged when none is stored.
	 */
	private void bindDriver()
	{
		driver = DriverSugar.getByID(driverId);
		if(driver == null)
		{
			return;
		}
		
		nameText.setText(driver.getName());
		MapUtils.setRatingBackground(scoreText, driver.getScore());
		((NavigationActivity) getActivity()).setTitle(getActivity().getString(R.string.driver) + ": " + (MapUtils.wrapAccentColor(getActivity(), driver.getName())));
		
		// Contact and licence rows disappear when their value is missing, but the score sections
		// below always set their texts.
		setDetailRow(warehouseNameText, warehouseContainer, driver.getWarehouseName());
		setDetailRow(driverCodeText, driverCodeContainer, driver.getDriverCode());
		setDetailRow(licenseTypeText, licenseTypeContainer, driver.getLicenseType());
		setDetailRow(licenseNumberText, licenseNumberContainer, driver.getLicenseNumber());
		setDetailRow(assignedVehicleText, assignedVehicleContainer, driver.getAssignedVehicle());
		setDetailRow(homeAddressText, homeAddressContainer, driver.getFullAddress());
		setDetailRow(phoneText, phoneContainer, driver.getLandLine());
		setDetailRow(cellText, cellContainer, driver.getCellPhone());
		setDetailRow(mailText, mailContainer, driver.getEmail());
		
		//header 1
		MapUtils.setRatingBackground(hosScoreText, driver.getHosScore());
		violationsText.setText(driver.getHosCount());
		violationsUnder5Text.setText(driver.getViolationsUnder5());
		violationsOver5Text.setText(driver.getViolationsOver5());
		missingPretripText.setText(driver.getMissingPretrip());
		shortPretripText.setText(driver.getShortPretrip());
		
		//header 2
		MapUtils.setRatingBackground(speedingScoreText, driver.getSpeedScore());
		speedIncidentsText.setText(driver.getSpeedIncydentsCount());
		milesTraveledText1.setText(driver.getMilesTraveled());
		speedAvgText.setText(driver.getSpeedAvgPerMile());
		speedViolations10Text.setText(driver.getSpeedVilations10());
		speedViolations20Text.setText(driver.getSpeedVilations20());
		
		//header 3
		MapUtils.setRatingBackground(idlingScoreText, driver.getIdleScore());
		// The same miles-traveled value is shown in the speeding, idling and green sections.
		milesTraveledText2.setText(driver.getMilesTraveled());
		idleTotalText.setText(driver.getIdleTot());
		idleCountText.setText(driver.getIdleCount());
		idleAvgText.setText(driver.getIdleAvg());
		idleMaxText.setText(driver.getIdleMax());
		
		//header 4
		MapUtils.setRatingBackground(greenScoreText, driver.getGreenScore());
		acceleratingText.setText(driver.getAccelerating());
		brakingText.setText(driver.getBreaking());
		milesTraveledText3.setText(driver.getMilesTraveled());
		averageGreenText.setText(driver.getAverageGreen());
		extremelySevereText.setText(driver.getExtremlySevere());
	}
	
	/**
	 * Keys join the panel's resource id with a suffix. For an id of 42, the key is
	 * "42_SaveInstanceState". onCreate must build the same keys to read the flags back.
	 * putSerializable compiles only because DriverSugar is Serializable.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(R.id.hos_details_contener + "_SaveInstanceState", hosExpanded);
		outState.putBoolean(R.id.speeding_details_contener + "_SaveInstanceState", speedingExpanded);
		outState.putBoolean(R.id.idling_details_contener + "_SaveInstanceState", idlingExpanded);
		outState.putBoolean(R.id.green_details_contener + "_SaveInstanceState", greenExpanded);
		
		outState.putSerializable(DriverSugar.class.getName() + "_SaveInstanceState", driver);
	}
	
	/**
	 * Sets animating before starting, and both branches clear it only in their end listener.
	 * Expand receives the panel's current measured height and detailHeight. Collapse receives only
	 * the view.
	 */
	private void toggleDetails(boolean expand, View v)
	{
		animating = true;
		if(expand)
		{
			AnimationUtils.expand(v, v.getMeasuredHeight(), detailHeight, true, new AnimationUtils.AnimationEndListener2()
			{
				@Override
				public void onAnimationEnd()
				{
					animating = false;
				}
			});
		}
		else
		{
			AnimationUtils.collapse(v, new AnimationUtils.AnimationEndListener2()
			{
				@Override
				public void onAnimationEnd()
				{
					animating = false;
				}
			});
		}
	}
	
	/**
	 * With animations off, the caller's listener runs at once. Otherwise it fires at the end of
	 * the header animation only; the list container's animation gets no listener, so the callback
	 * does not wait for it.
	 */
	@Override
	public void runWhenLoaded(final AnimationUtils.AnimationEndListener2 listener)
	{
		if(!AnimationUtils.animationsEnabled)
		{
			listener.onAnimationEnd();
			return;
		}
		AnimationUtils.animateHeaderIn(headerView, 0, 450, "", new AnimationUtils.AnimationEndListener2()
		{
			@Override
			public void onAnimationEnd()
			{
				listener.onAnimationEnd();
			}
		});
		
		AnimationUtils.animateViewIn(listContainer, 135, 315, "");
		
	}
	
	/**
	 * The mirror of runWhenLoaded. The listener is tied only to the header's exit. The detail list
	 * and list container animate out with their own timings and are not waited for.
	 */
	@Override
	public void runAfterHide(final AnimationUtils.AnimationEndListener2 listener)
	{
		if(!AnimationUtils.animationsEnabled)
		{
			listener.onAnimationEnd();
			return;
		}
		AnimationUtils.animateHeaderOut(headerView, 0, "", 450, new AnimationUtils.AnimationEndListener2()
		{
			@Override
			public void onAnimationEnd()
			{
				listener.onAnimationEnd();
			}
		});
		
		AnimationUtils.animateViewOut(driverDetailList, 67, "", 382);
		AnimationUtils.animateViewOut(listContainer, 135, "", 315);
	}
	
	/**
	 * Runs before onCreateView and onStart, so the restored flags are in place when onStart
	 * reopens panels. A missing key reads as closed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null)
		{
			hosExpanded = savedInstanceState.getBoolean(R.id.hos_details_contener + "_SaveInstanceState", false);
			speedingExpanded = savedInstanceState.getBoolean(R.id.speeding_details_contener + "_SaveInstanceState", false);
			idlingExpanded = savedInstanceState.getBoolean(R.id.idling_details_contener + "_SaveInstanceState", false);
			greenExpanded = savedInstanceState.getBoolean(R.id.green_details_contener + "_SaveInstanceState", false);
			
			driver = (DriverSugar) savedInstanceState.getSerializable(DriverSugar.class.getName() + "_SaveInstanceState");
		}
	}
	
	TextView warehouseNameText, driverCodeText, assignedVehicleText, licenseTypeText, licenseNumberText, cellText;
	View hosContainer, hosDetailsContainer;
	TextView hosScoreText, violationsText, violationsUnder5Text, violationsOver5Text, missingPretripText, shortPretripText;
	View speedingContainer, speedingDetailsContainer;
	TextView speedingScoreText, speedIncidentsText, milesTraveledText1, speedAvgText, speedViolations10Text, speedViolations20Text;
	View idlingContainer, idlingDetailsContainer;
	TextView idlingScoreText, milesTraveledText2, idleTotalText, idleCountText, idleAvgText, idleMaxText;
	View greenContainer, greenDetailsContainer;
	TextView greenScoreText, acceleratingText, brakingText, milesTraveledText3, averageGreenText, extremelySevereText;
	
	/**
	 * Stores the loader result in driver. The views are filled by bindDriver after the success
	 * broadcast, and bindDriver replaces driver with the copy from DriverSugar.getByID.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		driver = (DriverSugar) data;
	}
	
	/**
	 * Builds the same loader type for any id and passes args on unchanged, so the DRIVER_ID placed
	 * by loadDriver reaches the loader.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args)
	{
		return new DriverSugar.SingleDriverSugarDownloadingByLoader<>(getContext(), args);
	}
	
	/**
	 * Drops the reference to the loader's result once the loader is reset.
	 */
	@Override
	public void onLoaderReset(Loader loader)
	{
		driver = null;
	}
}
