/*
 * Models one fleet vehicle that is stored locally through Sugar ORM, filled from server JSON by
 * Gson, and shown as a map cluster item. Static helpers read the signed-in user's vehicles from
 * the database, map numeric vehicle type codes to drawables and icon asset names, and keep a
 * process-wide cache of map marker descriptors keyed by icon path and line color. Instance methods
 * build display text for hours-of-service status, formatted temperatures and last-seen times, and
 * build marker bitmaps from assets. The camera status list is kept as JSON text in its own column:
 * save writes that text and getCamStatuses reads it back lazily. Identity rests on vehicleId
 * alone, while isEqual and compareTo look at the wider field set.
 */
package com.brisazo.monarch.sugarModel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import android.renderscript.RSRuntimeException;

import com.brisazo.monarch.R;
import com.brisazo.monarch.model.CamStatus;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.ClusterItem;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;

import app.fleet.IconColorScheme;
import app.fleet.MapUtils;
import app.fleet.PowerState;

import icons.IconCache;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/*
 * Class represent a vehicle
 * */
public class Vehicle extends SugarRecordComparable implements Serializable, ClusterItem,
        Comparable<Vehicle> {

    /**
     * Lower-case hours-of-service values. Each status check lower-cases hosStatus before matching,
     * so "Off Duty" from the server matches OFF_DUTY.
     */
    public static final String SLEEPING = "sleeping";
    public static final String OFF_DUTY = "off duty";
    public static final String DRIVING = "driving";
    public static final String IN_VIOLATION = "in violation";
    public static final String ON_DUTY = "on duty";
    private static final long serialVersionUID = 7838956260845043297L;
    /**
     * Single-permit semaphore shared by every Vehicle, so at most one holder can have it at a
     * time.
     */
    public static final Semaphore vehicleSemaphore = new Semaphore(1);
    /**
     * Process-wide cache of marker descriptors keyed by getIconPathWithColor, so vehicles of the
     * same type and line color share one descriptor. Only the tinted-asset path of
     * getBitmapDescriptor adds entries.
     */
    private static Map<String, BitmapDescriptor> mapTypeToBitmapDescriptor = new HashMap<>();


    /**
     * One Gson instance shared by save and getCamStatuses for the camera status JSON round trip.
     */
    private static final transient Gson gson = new Gson();
    /**
     * Filled on the first getCarList call and returned as is after that.
     */
    private static final List<Integer> carList = new ArrayList<>();


    /**
     * Loads only rows whose owner column equals the signed-in user's name, then sorts them with
     * compareTo. Returns null, not an empty list, when nothing matches, so callers must check for
     * null.
     */
    public static List<Vehicle> getAll() {
        List<Vehicle> allVehicles = Select.from(Vehicle.class).where(Condition.prop("owner").eq(AccountAuthenticator.getCurrentUserName())).list();
        if (MapUtils.isEmptyCollection(allVehicles)) {
            return null;
        }
        Collections.sort(allVehicles);
        return allVehicles;
    }

    /**
     * The id is passed as text because the query arguments are strings. If several rows match, the
     * first one returned is used, and no match gives null.
     */
    public static Vehicle getById(int vehicleId) {
        String owner = AccountAuthenticator.getCurrentUserName();
        List<Vehicle> vehicles = Vehicle.find(Vehicle.class, "owner = ? AND vehicle_id = ?", owner, vehicleId + "");
        if (MapUtils.isEmptyCollection(vehicles)) {
            return null;
        } else {
            return vehicles.get(0);
        }
    }

    /**
     * Uses the same numbering as getStringType and getCarList, which is 0 to 21 and then 23. Code
     * 22 and any other unknown code fall back to the truck drawable used for 0.
     */
    public static Drawable getCarDrawable(Context context, int carType) {
        switch (carType) {
            case 0:
                return context.getResources().getDrawable(R.drawable.ic_cars_truck_black_103_48);
            case 1:
                return context.getResources().getDrawable(R.drawable.ic_cars_tablet_black_96_48);
            case 2:
                return context.getResources().getDrawable(R.drawable.ic_cars_trailer_black_127_48);
            case 3:
                return context.getResources().getDrawable(R.drawable.ic_cars_machine_black_62_48);
            case 4:
                return context.getResources().getDrawable(R.drawable.ic_cars_car_black_154_48);
            case 5:
                return context.getResources().getDrawable(R.drawable.ic_cars_motorcycle_black);
            case 6:
                return context.getResources().getDrawable(R.drawable.ic_cars_pickup_black_148_48);
            case 7:
                return context.getResources().getDrawable(R.drawable.ic_cars_tow_truck_black_108_48);
            case 8:
                return context.getResources().getDrawable(R.drawable.ic_cars_bus_black_139_48);
            case 9:
                return context.getResources().getDrawable(R.drawable.ic_cars_sweeper_black_96_48);
            case 10:
                return context.getResources().getDrawable(R.drawable.ic_cars_tractor_black_110_48);
            case 11:
                return context.getResources().getDrawable(R.drawable.ic_cars_tractor_with_trailer_black_173_48);
            case 12:
                return context.getResources().getDrawable(R.drawable.ic_cars_skid_steer_black_96_48);
            case 13:
                return context.getResources().getDrawable(R.drawable.ic_cars_excavator_black_73_48);
            case 14:
                return context.getResources().getDrawable(R.drawable.ic_cars_bulldozer_black_90_48);
            case 15:
                return context.getResources().getDrawable(R.drawable.ic_cars_chassis_black_120_48);
            case 16:
                return context.getResources().getDrawable(R.drawable.ic_cars_plane_black_112_48);
            case 17:
                return context.getResources().getDrawable(R.drawable.ic_cars_van_black);
            case 18:
                return context.getResources().getDrawable(R.drawable.ic_cars_suv_black);
            case 19:
                return context.getResources().getDrawable(R.drawable.ic_cars_limo_black);
            case 20:
                return context.getResources().getDrawable(R.drawable.ic_cars_shear_black);
            case 21:
                return context.getResources().getDrawable(R.drawable.ic_cars_demolition_black);
            case 23:
                return context.getResources().getDrawable(R.drawable.ic_cars_boat_black);
            default:
                return context.getResources().getDrawable(R.drawable.ic_cars_truck_black_103_48);
        }
    }

    /**
     * Lazily fills the shared static list with every code the switches handle, in ascending order
     * and without 22. It returns the same list object on every call, so a change made by one
     * caller is seen by all later callers.
     */
    public static List<Integer> getCarList() {
        if (!carList.isEmpty())
            return carList;
        else{
            carList.add(0);
            carList.add(1);
            carList.add(2);
            carList.add(3);
            carList.add(4);
            carList.add(5);
            carList.add(6);
            carList.add(7);
            carList.add(8);
            carList.add(9);
            carList.add(10);
            carList.add(11);
            carList.add(12);
            carList.add(13);
            carList.add(14);
            carList.add(15);
            carList.add(16);
            carList.add(17);
            carList.add(18);
            carList.add(19);
            carList.add(20);
            carList.add(21);
            carList.add(23);
        }
        return carList;

    }


    /**
     * Server id. equals, hashCode, getModelId and the vehicle_id query all depend on it.
     */
    @Expose
    @SerializedName("vehicleID")
    private int vehicleId;

    /**
     * Type code passed to getStringType for asset names and to DAO.getIcon when looking for a
     * custom icon.
     */
    @Expose
    @SerializedName("vehicleType")
    private int vehicleType;

    /**
     * Color name that becomes part of the icon cache key and is passed to blurBitmapWithStyle. It
     * defaults to white when the payload lacks it, and it must not be null because
     * getIconPathWithColor lower-cases it.
     */
    @Expose
    @SerializedName("lineColor")
    private String lineColor = "white";

    @Expose
    @SerializedName("vehicleName")
    private String vehicleName;

    @Expose
    @SerializedName("facility")
    private String facility;

    @Expose
    @SerializedName("lat")
    private double lat;

    @Expose
    @SerializedName("lon")
    private double lon;

    @Expose
    @SerializedName("velocity")
    private double velocity;

    @Expose
    @SerializedName("withHeading360")
    private int withHeading360;

    @Expose
    @SerializedName("address")
    private String address = "";

    @Expose
    @SerializedName("odometer")
    private double odometer;

    @Expose
    @SerializedName("tripometer")
    private double tripometer;

    @Expose
    @SerializedName("engine")
    private String engine;


    @Expose
    @SerializedName("driverName")
    private String driverName = "";

    /**
     * Starts at -1 when the payload carries no driver id.
     */
    @Expose
    @SerializedName("driverID")
    private int driverId = -1;

    /**
     * Compared case-insensitively against the status constants. An empty or unknown value counts
     * as no status.
     */
    @Expose
    @SerializedName("hosStatus")
    private String hosStatus = "";

    /**
     * A negative value here or in hosMinutes marks a violation in isViolation and
     * isDrivingViolation.
     */
    @Expose
    @SerializedName("hosHours")
    private int hosHours;

    @Expose
    @SerializedName("hosMinutes")
    private int hosMinutes;

    @Expose
    @SerializedName("stops")
    private int stops;

    @Expose
    @SerializedName("stopsCompleted")
    private int stopsCompleted;


    // Not stored as a column; persisted through camStatusesAsSting
    @Expose
    @SerializedName("cameraStatus")
    @Ignore
    private List<CamStatus> camStatuses;


    @Expose
    @SerializedName("plateNumber")
    private String plateNumber;

    @Expose
    @SerializedName("vin")
    private String vin;

    /**
     * Read from the JSON key lastCrumb.
     */
    @Expose
    @SerializedName("lastCrumb")
    private String timeOfLastBlip;

    @Expose
    @SerializedName("beenThere")
    private String beenThere;

    @Expose
    @SerializedName("location")
    private String location;

    @Expose
    @SerializedName("facilityId")
    private String facilityId;

    @Expose
    @SerializedName("cam")
    private boolean cam;

    @Expose
    @SerializedName("camActive")
    private boolean camActive;

    @Expose
    @SerializedName("genjawclosecyclesday")
    private String genJawCloseCyclesDay;

    @Expose
    @SerializedName("genrotcyclesday")
    private String genRotCyclesDay;

    /**
     * Fahrenheit reading as text, turned into a two-unit label by getFormattedJawOilTemperature.
     */
    @Expose
    @SerializedName("genjawoiltemp")
    private String genJawOilTemp;

    /**
     * Fahrenheit reading as text, formatted by getFormattedRotOilTemperature.
     */
    @Expose
    @SerializedName("genrotoiltemp")
    private String genRotOilTemp;

    @Expose
    @SerializedName("genjawopenhighpresscount")
    private String genJawOpenHighPressCount;

    @Expose
    @SerializedName("genjawcloselifetime")
    private String genJawCloseLifetime;

    @Expose
    @SerializedName("genrotationslifetime")
    private String genRotationsLifetime;

    @Expose
    @SerializedName("genhourslifetime")
    private String genHoursLifetime;

    @Expose
    @SerializedName("genattachmentname")
    private String genAttachmentName;

    /**
     * Code compared as text: "0" for isRoute, "1" for isAttachment, and "1" or "2" for isGenesis.
     */
    @Expose
    @SerializedName("genattachement")
    private String genAttachment;

    @Expose
    @SerializedName("genstatus")
    private String genStatus;

    /**
     * Read from the JSON key temperature. The next field takes temperature2.
     */
    @Expose
    @SerializedName("temperature")
    private String temperaturea;

    @Expose
    @SerializedName("temperature2")
    private String temperatureb;

    /**
     * Stored as an int code. getCamStatus and setCamStatus convert it to and from PowerState.
     */
    @Expose
    @SerializedName("camStatus")
    private int camStatus;

    /**
     * JSON text of camStatuses, kept as a database column because the ORM ignores the list itself.
     * This field carries no Gson annotations.
     */
    private String camStatusesAsSting;

    /**
     * No-argument constructor so the ORM and Gson can create instances.
     */
    public Vehicle() {
    }

    /**
     * Warms the shared descriptor cache for this vehicle's type and color. A null context is
     * skipped, and any failure is printed rather than thrown.
     */
    public void checkBitmapDescriptor(Context context) {
        String iconPathWithColor = getIconPathWithColor();
        if (!mapTypeToBitmapDescriptor.containsKey(iconPathWithColor)) {
            try {
                if (context != null) {
                    getBitmapDescriptor(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the asset file name for each type code from 0 to 21 and 23, with truck for any other
     * code. Example: 11 gives tractor_trailer.
     */
    private String getStringType() {
        switch (vehicleType) {
            case 0:
                return "truck";
            case 1:
                return "tablet";
            case 2:
                return "trailer";
            case 3:
                return "machine";
            case 4:
                return "car";
            case 5:
                return "motorcycle";
            case 6:
                return "pickup";
            case 7:
                return "tow";
            case 8:
                return "bus";
            case 9:
                return "sweeper";
            case 10:
                return "tractor";
            case 11:
                return "tractor_trailer";
            case 12:
                return "skid_steer";
            case 13:
                return "excavator";
            case 14:
                return "bulldozer";
            case 15:
                return "chassis";
            case 16:
                return "plane";
            case 17:
                return "van";
            case 18:
                return "suv";
            case 19:
                return "limo";
            case 20:
                return "shear";
            case 21:
                return "demolition";
            case 23:
                return "boat";
            default:
                return "truck";
        }
    }

    /**
     * Two vehicles are equal when their ids match, whatever their other fields hold. hashCode
     * returns the id so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Vehicle vehicle = (Vehicle) o;

        return vehicleId == vehicle.vehicleId;
    }

    /**
     * Returns the cached descriptor when one exists for this type and color. If there is none and
     * no custom icon exists for the type, it tints the asset, caches the result and returns it.
     * With a custom icon, it loads the image through IconCache, scales it to a 24 dp square and
     * returns it without adding it to the cache.
     */
    public BitmapDescriptor getBitmapDescriptor(Context context) {
        String iconPathWithColor = getIconPathWithColor();
        if (mapTypeToBitmapDescriptor.containsKey(iconPathWithColor)) {
            return mapTypeToBitmapDescriptor.get(iconPathWithColor);
        } else {
            try {
                CustomIcon icon = DAO.getIcon(vehicleType);
                if (icon == null) {
                    Bitmap vehicleBitmap = getColoredVehicleBitmap(context);
                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(vehicleBitmap);
                    // The source bitmap is recycled once the descriptor has been made. Only the
                    // descriptor is kept in the cache.
                    vehicleBitmap.recycle();
                    mapTypeToBitmapDescriptor.put(iconPathWithColor, descriptor);
                    return descriptor;
                } else {
                    Bitmap bitmap = IconCache.loadBitmap(Integer.toString(icon.getTruckTypeId()), icon.getImagePath());
                    int imageSize = MapUtils.dpToPx(context, 24);
                    // Scaling runs without filtering (false) and gives the custom icon a fixed 24
                    // dp square on every screen density.
                    bitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, false);
                    BitmapDescriptor result = BitmapDescriptorFactory.fromBitmap(bitmap);
                    bitmap.recycle();
                    return result;
                }
            } catch (RSRuntimeException e) {
                e.printStackTrace();
                Bitmap bitmap = MapUtils.drawableToBitmap(MapUtils.loadDrawableAsset(context, getIconPath()));
                Bitmap scaledBitmap = MapUtils.scaleBitmap(context, bitmap);
                bitmap.recycle();
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(scaledBitmap);
                scaledBitmap.recycle();
                return descriptor;
            }
        }
    }

    /**
     * Parses camStatusesAsSting only when the list is still null and the text is not blank, then
     * keeps the parsed list. Later changes to the text are not read again while the list is set.
     * With no stored text, it returns null.
     */
    public List<CamStatus> getCamStatuses() {
        if (MapUtils.isNotBlank(camStatusesAsSting) && camStatuses == null) {
            camStatuses = gson.fromJson(camStatusesAsSting, new TypeToken<ArrayList<CamStatus>>() {
            }.getType());
        }
        return camStatuses;
    }

    /**
     * Loads the type asset, applies the line-color style, scales the result and recycles both
     * intermediate bitmaps. The caller owns the returned scaled bitmap.
     */
    public Bitmap getColoredVehicleBitmap(Context context) {
        Bitmap bitmap = MapUtils.drawableToBitmap(MapUtils.loadDrawableAsset(context, getIconPath()));
        Bitmap blurredBitmap = MapUtils.blurBitmapWithStyle(context, bitmap, lineColor);
        Bitmap scaledBitmap = MapUtils.scaleBitmap(context, blurredBitmap);
        bitmap.recycle();
        blurredBitmap.recycle();
        return scaledBitmap;
    }

    /**
     * Negative hours or minutes while driving give the in-violation text. The same violation while
     * on duty, off duty or sleeping gives the no-time-remaining text. Without a violation, any
     * known status gives the time-available text filled with hosHours and hosMinutes, for example
     * on duty, 3, 15. Every other case gives N/A, including a violation with no known status.
     */
    public String getEldStatusText(Activity activity) {
        if (isViolation()) {
            if (isDriving()) {
                return activity.getString(R.string.eld_status_in_violation,
                        getHosStatusName(activity));
            } else if (isOnDuty() || isOffDuty() || isSleeping()) {
                return activity.getString(R.string.eld_status_no_time_remaining,
                        getHosStatusName(activity));
            }
        } else {
            if (!getHosStatusName(activity).isEmpty()) {
                return activity.getString(R.string.eld_status_time_available,
                        getHosStatusName(activity), hosHours, hosMinutes);
            }
        }
        return "N/A";
    }

    /**
     * Checks the statuses in a fixed order and returns the localized name of the first match. With
     * no match it returns an empty string, which getEldStatusText treats as no status.
     */
    public String getHosStatusName(Activity activity) {
        if (isOnDuty()) {
            return activity.getResources().getString(R.string.on_duty);
        } else if (isOffDuty()) {
            return activity.getResources().getString(R.string.off_duty);
        } else if (isSleeping()) {
            return activity.getResources().getString(R.string.sleeping);
        } else if (isDriving()) {
            return activity.getResources().getString(R.string.driving);
        }
        return "";
    }


    /**
     * Untinted asset path used to draw bitmaps. For example, type 4 gives
     * new_vehicle_icons/car.png.
     */
    public String getIconPath() {
        return "new_vehicle_icons/" + getStringType().toLowerCase() + ".png";
    }

    /**
     * Cache key that includes the line color, with hyphens turned into underscores. For example,
     * type 4 with Dark-Blue gives new_vehicle_icons/car_dark_blue.png.
     */
    public String getIconPathWithColor() {
        return "new_vehicle_icons/" + getStringType().toLowerCase() + "_" +
                lineColor.toLowerCase().replace("-", "_") + ".png";
    }

    /**
     * Returns an empty string for null, blank or the literal text "null". Otherwise it returns the
     * localized label, a space, then the raw text.
     */
    @SuppressLint("SimpleDateFormat")
    public String getTimeOfBeenThere(Activity activity) {
        if (MapUtils.isNotBlank(beenThere) && !beenThere.equals("null")) {
            return activity.getResources().getString(R.string.been_here)
                    + " " + beenThere;
        } else {
            return "";
        }
    }

    public String getTimeOfLastBlip() {
        return timeOfLastBlip;
    }

    public boolean isDriving() {
        if (hosStatus == null) return false;
        return hosStatus.toLowerCase().equals(DRIVING);
    }

    /**
     * Any engine text other than off, in any letter case, counts as running. A null value counts
     * as off.
     */
    public boolean isEngine() {
        if (engine == null) return false;
        return !engine.toLowerCase().equals("off");
    }

    /**
     * Compares the server-supplied fields one by one and stops at the first difference.
     * plateNumber, vin and the camera status list are not compared. The argument is cast to
     * Vehicle, so it must be one.
     */
    @Override
    public boolean isEqual(SugarRecordComparable sugarRecordComparable) {
        Vehicle vehicleModel = (Vehicle) sugarRecordComparable;
        if (!equals(vehicleId, vehicleModel.vehicleId)) return false;
        if (!equals(vehicleType, vehicleModel.vehicleType)) return false;
        if (!equals(lineColor, vehicleModel.lineColor)) return false;
        if (!equals(vehicleName, vehicleModel.vehicleName)) return false;
        if (!equals(facility, vehicleModel.facility)) return false;
        if (!equals(lat, vehicleModel.lat)) return false;
        if (!equals(lon, vehicleModel.lon)) return false;
        if (!equals(velocity, vehicleModel.velocity)) return false;
        if (!equals(withHeading360, vehicleModel.withHeading360)) return false;
        if (!equals(address, vehicleModel.address)) return false;
        if (!equals(odometer, vehicleModel.odometer)) return false;
        if (!equals(tripometer, vehicleModel.tripometer)) return false;
        if (!equals(engine, vehicleModel.engine)) return false;
        if (!equals(driverName, vehicleModel.driverName)) return false;
        if (!equals(driverId, vehicleModel.driverId)) return false;
        if (!equals(hosStatus, vehicleModel.hosStatus)) return false;
        if (!equals(hosHours, vehicleModel.hosHours)) return false;
        if (!equals(hosMinutes, vehicleModel.hosMinutes)) return false;
        if (!equals(stops, vehicleModel.stops)) return false;
        if (!equals(stopsCompleted, vehicleModel.stopsCompleted)) return false;
        if (!equals(timeOfLastBlip, vehicleModel.timeOfLastBlip)) return false;
        if (!equals(beenThere, vehicleModel.beenThere)) return false;
        if (!equals(location, vehicleModel.location)) return false;
        if (!equals(facilityId, vehicleModel.facilityId)) return false;
        if (!equals(temperaturea, vehicleModel.temperaturea)) return false;
        if (!equals(temperatureb, vehicleModel.temperatureb)) return false;
        if (!equals(cam, vehicleModel.cam)) return false;
        if (!equals(camActive, vehicleModel.camActive)) return false;
        if (!equals(genJawCloseCyclesDay, vehicleModel.genJawCloseCyclesDay)) return false;
        if (!equals(genRotCyclesDay, vehicleModel.genRotCyclesDay)) return false;
        if (!equals(genJawOilTemp, vehicleModel.genJawOilTemp)) return false;
        if (!equals(genRotOilTemp, vehicleModel.genRotOilTemp)) return false;
        if (!equals(genJawOpenHighPressCount, vehicleModel.genJawOpenHighPressCount)) return false;
        if (!equals(genJawCloseLifetime, vehicleModel.genJawCloseLifetime)) return false;
        if (!equals(genRotationsLifetime, vehicleModel.genRotationsLifetime)) return false;
        if (!equals(genHoursLifetime, vehicleModel.genHoursLifetime)) return false;
        if (!equals(genAttachmentName, vehicleModel.genAttachmentName)) return false;
        if (!equals(genAttachment, vehicleModel.genAttachment)) return false;
        if (!equals(genStatus, vehicleModel.genStatus)) return false;
        if (!equals(camStatus, vehicleModel.camStatus)) return false;

        return true;
    }


    /**
     * True only for attachment code "1" or "2"; a null code gives false.
     */
    public boolean isGenesis() {
        return getGenAttachment() != null && (getGenAttachment().equals("1") || getGenAttachment().equals("2"));
    }

    public boolean isOffDuty() {
        if (hosStatus == null) {
            return false;
        }
        return hosStatus.toLowerCase().equals(OFF_DUTY);
    }

    public boolean isOnDuty() {
        if (hosStatus == null) {
            return false;
        }
        return hosStatus.toLowerCase().equals(ON_DUTY);
    }

    public boolean isSleeping() {
        if (hosStatus == null) {
            return false;
        }
        return hosStatus.toLowerCase().equals(SLEEPING);
    }

    /**
     * True for a null status, or for any text that none of the four status checks match, such as
     * an empty string.
     */
    public boolean isWithoutStatus() {
        if (hosStatus == null) {
            return true;
        }
        return !(isOnDuty() || isOffDuty() || isSleeping() || isDriving());
    }

    /**
     * Writes the camera list into its column before the ORM saves the row. A null or empty list
     * leaves the earlier text in place, so this path never clears a stored list.
     */
    @Override
    public long save() {
        if (MapUtils.isNotEmptyCollection(camStatuses)) {
            camStatusesAsSting = gson.toJson(camStatuses);
        }
        return super.save();
    }

    /**
     * Orders by facility, then name, then driver, lower-cased and joined, with null parts skipped.
     * Example: "North", "T1", null gives "northt1". Equal keys return 0 only when isEqual holds;
     * otherwise the vehicle ids decide, and two states of one vehicle give 1.
     */
    @Override
    public int compareTo(Vehicle vehicle) {
        String sortKey = "";
        if (facility != null) {
            sortKey += facility.toLowerCase();
        }
        if (vehicleName != null) {
            sortKey += vehicleName.toLowerCase();
        }
        if (driverName != null) {
            sortKey += driverName.toLowerCase();
        }
        String otherSortKey = "";
        if (vehicle.facility != null) {
            otherSortKey += vehicle.facility.toLowerCase();
        }
        if (vehicle.vehicleName != null) {
            otherSortKey += vehicle.vehicleName.toLowerCase();
        }
        if (vehicle.driverName != null) {
            otherSortKey += vehicle.driverName.toLowerCase();
        }
        // Plain String comparison of the joined keys. For example, "ab" plus "c" and "a" plus "bc"
        // tie, and the order then falls to isEqual and the ids.
        int stringCompare = sortKey.compareTo(otherSortKey);
        if (stringCompare != 0) {
            return stringCompare;
        } else {
            if (!isEqual(vehicle)) {
                return vehicleId != vehicle.vehicleId ? Integer.compare(vehicleId, vehicle.vehicleId) : 1;
            }
        }
        return 0;
    }

    /**
     * Same rule as getTimeOfBeenThere, but with the last-blip label.
     */
    @SuppressLint("SimpleDateFormat")
    public String getTimeOfLastBlip(Activity activity) {
        if (MapUtils.isNotBlank(timeOfLastBlip) && !timeOfLastBlip.equals("null")) {
            return activity.getResources().getString(R.string.last_blip) +
                    " " + timeOfLastBlip;
        } else {
            return "";
        }
    }

    /**
     * A negative hour or minute count marks the driver as out of time, and either one is enough.
     */
    private boolean isViolation() {
        return (hosHours < 0 || hosMinutes < 0);
    }

    public String getAddress() {
        return address;
    }

    public String getBeenThere() {
        return beenThere;
    }

    public PowerState getCamStatus() {
        return PowerState.fromCode(camStatus);
    }

    public void setCamStatus(PowerState camStatus) {
        this.camStatus = camStatus.getCode();
    }

    public String getCamStatusesAsSting() {
        return camStatusesAsSting;
    }

    @Override
    public Class<? extends SugarRecordComparable> getClassType() {
        return Vehicle.class;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getEngine() {
        return engine;
    }

    public String getFacility() {
        return facility;
    }

    public String getFacilityId() {
        return facilityId;
    }

    public String getFormattedJawOilTemperature(Context context) {
        return getFormattedTemperature(genJawOilTemp, context);
    }

    public String getFormattedRotOilTemperature(Context context) {
        return getFormattedTemperature(genRotOilTemp, context);
    }

    /**
     * Parses the Fahrenheit text and falls back to 0 on null or unparseable input. It shows the
     * raw double beside a Celsius value rounded to one decimal. Example: "212" gives 212.0, the
     * Fahrenheit symbol, " / ", 100 and the Celsius symbol, while bad input gives 0.0 and -17.8.
     */
    private String getFormattedTemperature(String fahrenheitText, Context context) {
        double fahrenheitValue = 0;
        try {
            fahrenheitValue = Double.parseDouble(fahrenheitText);
        } catch (NumberFormatException | NullPointerException ignore) {
        }
        DecimalFormat df = new DecimalFormat("#.#");
        String fahrenheit = context.getResources().getString(R.string.fahrenheit_symbol);
        String celsius = context.getResources().getString(R.string.celsius_symbol);
        return fahrenheitValue + fahrenheit + " / " + df.format((fahrenheitValue - 32) * 5 / 9) + celsius;
    }

    public String getGenAttachment() {
        return genAttachment;
    }

    public String getGenAttachmentName() {
        return genAttachmentName;
    }

    public String getGenHoursLifetime() {
        return genHoursLifetime;
    }

    public String getGenJawCloseCyclesDay() {
        return genJawCloseCyclesDay;
    }

    public String getGenJawCloseLifetime() {
        return genJawCloseLifetime;
    }

    public String getGenJawOilTemp() {
        return genJawOilTemp;
    }

    public String getGenJawOpenHighPressCount() {
        return genJawOpenHighPressCount;
    }

    public String getGenRotCyclesDay() {
        return genRotCyclesDay;
    }

    public String getGenRotOilTemp() {
        return genRotOilTemp;
    }

    public String getGenRotationsLifetime() {
        return genRotationsLifetime;
    }

    public String getGenStatus() {
        return genStatus;
    }

    public int getHosHours() {
        return hosHours;
    }

    public int getHosMinutes() {
        return hosMinutes;
    }

    public String getHosStatus() {
        return hosStatus;
    }

    public double getLat() {
        return lat;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lon);
    }

    public String getLineColor() {
        return lineColor;
    }

    public String getLocation() {
        return location;
    }

    public double getLon() {
        return lon;
    }

    /**
     * The id text and the column name vehicle_id together identify the row. This matches the
     * column that getById queries.
     */
    @Override
    public String getModelId() {
        return vehicleId + "";
    }

    @Override
    public String getModelIdVariableName() {
        return "vehicle_id";
    }

    public IconColorScheme getMonarchColor(Context context) {
        return IconColorScheme.fromName(context, getLineColor());
    }

    public double getOdometer() {
        return odometer;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    /**
     * Marker position for clustering, built fresh from lat and lon on each call, the same as
     * getLatLng.
     */
    @Override
    public LatLng getPosition() {
        return new LatLng(lat, lon);
    }

    /**
     * No snippet or z-index is supplied for the cluster item, so both methods return null.
     */
    @Override
    public String getSnippet() {
        return null;
    }

    public int getStops() {
        return stops;
    }

    public int getStopsCompleted() {
        return stopsCompleted;
    }

    public String getTemperaturea() {
        return temperaturea;
    }

    public String getTemperatureb() {
        return temperatureb;
    }

    /**
     * The cluster item's title is the vehicle name, which may be null.
     */
    @Override
    public String getTitle() {
        return vehicleName;
    }

    public double getTripometer() {
        return tripometer;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public int getVehicleType() {
        return vehicleType;
    }

    public double getVelocity() {
        return velocity;
    }

    public String getVin() {
        return vin;
    }

    public int getWithHeading360() {
        return withHeading360;
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    @Override
    public int hashCode() {
        return vehicleId;
    }

    /**
     * Calls equals on genAttachment directly, so it needs genAttachment to be non-null. It is true
     * only for code "1".
     */
    public boolean isAttachment() {
        return getGenAttachment().equals("1");
    }

    public boolean isCam() {
        return cam;
    }

    public boolean isCamActive() {
        return camActive;
    }

    /**
     * Same negative hours-or-minutes test as isViolation, limited to a driving status.
     */
    public boolean isDrivingViolation() {
        return isDriving() && (hosHours < 0 || hosMinutes < 0);
    }

    /**
     * Needs genAttachment to be non-null, and is true only for code "0".
     */
    public boolean isRoute() {
        return getGenAttachment().equals("0");
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBeenThere(String beenThere) {
        this.beenThere = beenThere;
    }

    public void setCam(boolean cam) {
        this.cam = cam;
    }

    public void setCamActive(boolean camActive) {
        this.camActive = camActive;
    }

    /**
     * Setting the list stops getCamStatuses from reading camStatusesAsSting. save writes the list
     * to the column if it is non-empty.
     */
    public void setCamStatuses(List<CamStatus> camStatuses) {
        this.camStatuses = camStatuses;
    }

    /**
     * Text set here is parsed only while camStatuses is still null.
     */
    public void setCamStatusesAsSting(String camStatusesAsSting) {
        this.camStatusesAsSting = camStatusesAsSting;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public void setFacility(String facility) {
        this.facility = facility;
    }

    public void setFacilityId(String facilityId) {
        this.facilityId = facilityId;
    }

    public void setGenAttachment(String genAttachment) {
        this.genAttachment = genAttachment;
    }

    public void setGenAttachmentName(String genAttachmentName) {
        this.genAttachmentName = genAttachmentName;
    }

    public void setGenHoursLifetime(String genHoursLifetime) {
        this.genHoursLifetime = genHoursLifetime;
    }

    public void setGenJawCloseCyclesDay(String genJawCloseCyclesDay) {
        this.genJawCloseCyclesDay = genJawCloseCyclesDay;
    }

    public void setGenJawCloseLifetime(String genJawCloseLifetime) {
        this.genJawCloseLifetime = genJawCloseLifetime;
    }

    public void setGenJawOilTemp(String genJawOilTemp) {
        this.genJawOilTemp = genJawOilTemp;
    }

    public void setGenJawOpenHighPressCount(String genJawOpenHighPressCount) {
        this.genJawOpenHighPressCount = genJawOpenHighPressCount;
    }

    public void setGenRotCyclesDay(String genRotCyclesDay) {
        this.genRotCyclesDay = genRotCyclesDay;
    }

    public void setGenRotOilTemp(String genRotOilTemp) {
        this.genRotOilTemp = genRotOilTemp;
    }

    public void setGenRotationsLifetime(String genRotationsLifetime) {
        this.genRotationsLifetime = genRotationsLifetime;
    }

    public void setGenStatus(String genStatus) {
        this.genStatus = genStatus;
    }

    public void setHosHours(int hosHours) {
        this.hosHours = hosHours;
    }

    public void setHosMinutes(int hosMinutes) {
        this.hosMinutes = hosMinutes;
    }

    public void setHosStatus(String hosStatus) {
        this.hosStatus = hosStatus;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    /**
     * Changing the color changes the icon cache key, so the next getBitmapDescriptor call looks up
     * a different entry.
     */
    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public void setStops(int stops) {
        this.stops = stops;
    }

    public void setStopsCompleted(int stopsCompleted) {
        this.stopsCompleted = stopsCompleted;
    }

    public void setTemperaturea(String temperaturea) {
        this.temperaturea = temperaturea;
    }

    public void setTemperatureb(String temperatureb) {
        this.temperatureb = temperatureb;
    }

    public void setTimeOfLastBlip(String timeOfLastBlip) {
        this.timeOfLastBlip = timeOfLastBlip;
    }

    public void setTripometer(double tripometer) {
        this.tripometer = tripometer;
    }

    /**
     * Changing the id changes equality and hash. Do it before the vehicle is placed in a
     * hash-based set or map.
     */
    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    /**
     * Changing the type also moves the icon to a different cache key and asset file.
     */
    public void setVehicleType(int vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setVelocity(double velocity) {
        this.velocity = velocity;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setWithHeading360(int withHeading360) {
        this.withHeading360 = withHeading360;
    }
}
