/*
 * Stores a geographic location with its boundary points in Sugar ORM, scoped to the signed-in
 * owner, and fetches a single location from the API. Queries load the location row and then attach
 * its LocationPoint rows by location id, since the points list is not a column.
 * calculateRadiusAndPosition turns the points into a center and a radius kept in feet. setToDB
 * replaces a location's stored points before saving the location itself, and each record type
 * holds its own static semaphore so that saves of that type run one at a time.
 */
package com.brisazo.monarch.sugarModel;

import android.content.Context;
import android.os.Bundle;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.loaders.DownloadingLoader;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.google.android.gms.maps.model.LatLng;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import app.network.ApiClient;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;
import retrofit2.Call;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Semaphore;

import com.orm.query.Condition;
import com.orm.query.Select;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SingleLocation extends SugarRecordComparable implements Comparable<SingleLocation>, Serializable {

    public static final String LOCATION_ID = "LOCATION_ID";
    private static final Semaphore singleLocationSemaphore = new Semaphore(1);
    /**
     * -1 marks a location with no assigned id yet; getByID and isNew test for it.
     */
    private static final Integer NEW_LOCATION = -1;


    @Expose
    @SerializedName("alerts")
    private Integer alerts;

    @Expose
    @SerializedName("apartmentNumber")
    private String apartmentNumber;

    @Expose
    @SerializedName("fullAddress")
    private String fullAddress;

    @Expose
    @SerializedName("groupName")
    private String groupName;

    /**
     * The defaults of 0 make getLatLng return null until real coordinates are set.
     */
    @Expose
    @SerializedName("lat")
    private Double lat = 0.;

    @Expose
    @SerializedName("lng")
    private Double lng = 0.;

    @Expose
    @SerializedName("locationId")
    private Integer locationId = NEW_LOCATION;

    // Not stored as a column; the points are rows of LocationPoint
    @Ignore
    @Expose
    @SerializedName("locationPoints")
    private List<LocationPoint> locationPoints;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("radius")
    private Double radius = 0.;
    private boolean draft;

    /**
     * Returns the current owner's locations in groupName, or null when none match. A blank filter
     * runs a plain query in database order; otherwise names containing filterNamePart anywhere are
     * matched with LIKE and sorted by name.
     */
    public static List<SingleLocation> getByGroupName(String groupName, String filterNamePart) {
        List<SingleLocation> singleLocations;
        String userName = AccountAuthenticator.getCurrentUserName();
        if (MapUtils.isBlank(filterNamePart))
            singleLocations = SugarRecord.find(SingleLocation.class, "owner = ? AND group_name = ?", userName, groupName);
        else
            singleLocations = Select.from(SingleLocation.class).where(
                    Condition.prop("owner").eq(AccountAuthenticator.getCurrentUserName()),
                    Condition.prop("group_name").eq(groupName), Condition.prop("name").like("%" + filterNamePart + "%")).orderBy("name").list();

        if (MapUtils.isEmptyCollection(singleLocations)) return null;
        // Only the first result gets its points attached; the others keep a null locationPoints.
        singleLocations.get(0).locationPoints = LocationPoint.getByLocationID(singleLocations.get(0).getLocationId());
        return singleLocations;
    }

    public static SingleLocation getByID(Integer locationId) {
        // An unsaved id of -1 returns null without querying.
        if (locationId.equals(NEW_LOCATION)) return null;

        // Sugar's find takes string arguments, so the id is passed as text; the owner condition
        // means a row with the same id stored for another account is not returned.
        List<SingleLocation> singleLocations = SugarRecord.find(SingleLocation.class, "owner = ? AND location_id = ?", AccountAuthenticator.getCurrentUserName(), String.valueOf(locationId));
        if (MapUtils.isEmptyCollection(singleLocations)) return null;
        singleLocations.get(0).locationPoints = LocationPoint.getByLocationID(locationId);
        return singleLocations.get(0);
    }

    /**
     * Requires locationPoints to be non-null; an empty list leaves lat, lng and radius unchanged.
     * The center is the plain mean of the point latitudes and longitudes, so points (10, 20) and
     * (12, 24) give (11, 22). The radius is the haversine distance to the farthest point.
     */
    public void calculateRadiusAndPosition() {
        if (locationPoints.isEmpty()) return;

        lat = 0.;
        lng = 0.;
        radius = 0.;
        for (LocationPoint singleLocationPoint : locationPoints) {
            lat += singleLocationPoint.lat;
            lng += singleLocationPoint.lon;
        }
        lat = lat / locationPoints.size();
        lng = lng / locationPoints.size();

        for (LocationPoint singleLocationPoint : locationPoints) {
            // getLatLng reads the center computed just above; it returns null if that center is
            // exactly (0, 0).
            double distanceKM = MapUtils.haversineKm(getLatLng(), singleLocationPoint.getLatLng());
            if (radius < distanceKM) radius = distanceKM;
        }
        // Takes the farthest point's distance in km and stores it in feet, as setRadiusKM does.
        setRadiusKM(radius);
        // If every point sits on the center, the farthest distance is 0, so the radius falls back
        // to 1 foot.
        if (radius <= 0) radius = 1.;
    }

    public LatLng getLatLng() {
        if (lat == null || lng == null) return null;
        // (0, 0) is treated as unset because lat and lng default to 0.
        if (lat == 0 && lng == 0) return null;

        return new LatLng(lat, lng);
    }

    public Integer getAlerts() {
        return alerts;
    }

    public String getApartmentNumber() {
        return apartmentNumber;
    }

    @Override
    public Class<? extends SugarRecordComparable> getClassType() {
        return SingleLocation.class;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public String getGroupName() {
        return groupName;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public List<LocationPoint> getLocationPoints() {
        return locationPoints;
    }

    @Override
    public String getModelId() {
        // For example, location id 42 gives "42", which is matched against the location_id column.
        return "" + locationId;
    }

    @Override
    public String getModelIdVariableName() {
        return "location_id";
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public Double getRadius() {
        return radius;
    }

    /**
     * name and locationId must match exactly. The other fields go through the inherited
     * equalsOrNewValueIsNull helper, with this record's value first and the compared model's value
     * second.
     */
    @Override
    public boolean isEqual(SugarRecordComparable t) {
        if (!(t instanceof SingleLocation)) return false;
        SingleLocation model = (SingleLocation) t;

        if (!equals(name, model.name)) return false;
        if (!equals(locationId, model.locationId)) return false;
        if (!equalsOrNewValueIsNull(fullAddress, model.fullAddress)) return false;
        if (!equalsOrNewValueIsNull(phone, model.phone)) return false;
        if (!equalsOrNewValueIsNull(groupName, model.groupName)) return false;
        if (!equalsOrNewValueIsNull(alerts, model.alerts)) return false;
        if (!equalsOrNewValueIsNull(lat, model.lat)) return false;
        if (!equalsOrNewValueIsNull(lng, model.lng)) return false;
        if (!equalsOrNewValueIsNull(apartmentNumber, model.apartmentNumber)) return false;
        if (!equalsOrNewValueIsNull(radius, model.radius)) return false;
        if (!equalsOrNewValueIsNull(locationPoints, model.locationPoints)) return false;

        return true;
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean isNew() {
        // A draft is never new, even while its id is still -1.
        if (draft) return false;
        return locationId.equals(NEW_LOCATION);
    }

    // radius is stored in feet
    public double getRadiusMeters() {
        // 0.3048 meters per foot.
        return radius * 0.3048;
    }

    public double getRadiusKM() {
        return getRadiusMeters() / 1000;
    }

    private void setRadiusMeters(double radiusMeters) {
        // 3.2808399 feet per meter, the inverse of the factor in getRadiusMeters; for example, 500
        // m becomes about 1640.42 ft.
        this.radius = radiusMeters * 3.2808399;
    }

    public void setAlerts(Integer alerts) {
        this.alerts = alerts;
    }

    public void setApartmentNumber(String apartmentNumber) {
        this.apartmentNumber = apartmentNumber;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLatLng(LatLng latLng) {
        this.lat = latLng.latitude;
        this.lng = latLng.longitude;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setLocationId(Integer locationId) {
        this.locationId = locationId;
    }

    public void setLocationPoints(List<LocationPoint> locationPoints) {
        this.locationPoints = locationPoints;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public void setRadiusKM(double radiusKM) {
        // For example, 0.5 km becomes 500 m and then about 1640.42 ft.
        setRadiusMeters(radiusKM * 1000);
    }

    /**
     * synchronized locks only this instance, while the static semaphore also serializes saves
     * across all SingleLocation objects. If the thread is interrupted while waiting, the method
     * returns null.
     */
    @Override
    public synchronized DBStatusType setToDB(boolean checkDoubledRecords) {
        try {
            singleLocationSemaphore.acquire();
            try {
                // With no points in memory, the stored points are left untouched and only the
                // location row is saved.
                if (locationPoints != null && !locationPoints.isEmpty()) {
                    String ownerName = AccountAuthenticator.getCurrentUserName();
                    if (locationId != null && ownerName != null) {
                        // Deletes every stored point of this owner and location first, so points
                        // dropped from the list do not remain in the table.
                        List<LocationPoint> locationPoints = SugarRecord.find(LocationPoint.class, "owner = ? AND location_id = ?", ownerName, String.valueOf(locationId));
                        for (LocationPoint singleLocationPoint : locationPoints) singleLocationPoint.delete();
                    }

                    // points without ids get consecutive local ids
                    boolean hasId = false;
                    // If any point already has an id other than -1, all ids are kept as they are;
                    // only when every id is -1 are they numbered 0, 1, 2 in list order.
                    for (LocationPoint point : locationPoints) {
                        if (point.pointId != -1) hasId = true;
                    }
                    int localId = 0;
                    for (LocationPoint point : locationPoints) {
                        if (!hasId) point.pointId = localId++;
                        // Links each point to this location, using 0 when locationId is null; this
                        // id plus pointId forms the point's model id.
                        point.locationId = locationId != null ? locationId : 0;
                        point.setToDB(checkDoubledRecords);
                    }
                }

                return super.setToDB(checkDoubledRecords);
            } finally {
                singleLocationSemaphore.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    public int compareTo(SingleLocation item) {
        // Orders by name using String.compareTo, which is case-sensitive.
        return name.compareTo(item.name);
    }


    public static class SingleLocationsDownloadingByLoader extends DownloadingLoader<Integer> {
        private final Integer locationId;
        private Context downloadActivityContext;


        public SingleLocationsDownloadingByLoader(Context activityContext, Bundle bundle) {
            super(activityContext);
            // Bundle.getInt returns 0 when LOCATION_ID is absent.
            locationId = bundle.getInt(LOCATION_ID);
            downloadActivityContext = activityContext;
        }


        /**
         * Starts the request asynchronously and returns at once. The response is handled by the
         * callback from getDownloadCallback, configured through the helper, and the returned value
         * is the SINGLE_LOCATION_LOADER constant rather than downloaded data.
         */
        @Override
        public Integer loadInBackground() {
            Call call = ApiClient.getMonarchApi().getLocation(locationId, MonarchApplication.getAccessToken());

            DownloaderHelper downloaderHelper = new DownloaderHelper();
            downloaderHelper.recordType = ItemSelectionListener.ItemKind.SINGLE_LOCATION;
            downloaderHelper.callingService = SingleLocationsDownloadingByLoader.class;
            downloaderHelper.context = downloadActivityContext;
            downloaderHelper.saveInDB = saveInDB();
            downloaderHelper.checkDoubledRecordsFlag = checkDoubledRecordsFlag();

            call.enqueue(getDownloadCallback(downloaderHelper));
            // The context is dropped once the helper holds it, so the loader keeps no reference of
            // its own.
            downloadActivityContext = null;
            return SINGLE_LOCATION_LOADER;
        }

    }


    /**
     * One boundary point of a location, stored in its own table and linked to the location by
     * locationId.
     */
    public static class LocationPoint extends SugarRecordComparable implements Serializable {

        private static final Semaphore locationPointSemaphore = new Semaphore(1);

        @Expose
        private Double lat;

        @Expose
        private Double lon;

        /**
         * -1 means no id yet; SingleLocation.setToDB numbers such points when every point in the
         * list lacks one.
         */
        @Expose
        private long pointId = -1;
        private int locationId = -1; // foreign tabel

        /**
         * Persisted copy of getModelId(), refreshed on every save.
         */
        private String modelId;

        /**
         * Returns null rather than an empty list when no points are stored.
         */
        static List<LocationPoint> getByLocationID(Integer locationId) {
            List<LocationPoint> singleLocationPoints = SugarRecord.find(LocationPoint.class, "owner = ? AND location_id = ?", AccountAuthenticator.getCurrentUserName(), String.valueOf(locationId));
            if (MapUtils.isEmptyCollection(singleLocationPoints)) return null;
            return singleLocationPoints;
        }

        public LatLng getLatLng() {
            if (lat == null || lon == null) return null;
            if (lat == 0 && lon == 0) return null;
            return new LatLng(lat, lon);
        }

        @Override
        public boolean isEqual(SugarRecordComparable t) {
            if (!(t instanceof LocationPoint)) return false;
            LocationPoint model = (LocationPoint) t;

            if (!equals(lat, model.lat)) return false;
            if (!equals(lon, model.lon)) return false;
            if (!equals(modelId, model.modelId)) return false;
            if (!equals(locationId, model.locationId)) return false;
            if (!equals(pointId, model.pointId)) return false;

            return true;
        }

        public void setLatLng(LatLng point) {
            lat = point.latitude;
            lon = point.longitude;

        }

        @Override
        public synchronized DBStatusType setToDB(boolean checkDoubledRecords) {
            try {
                locationPointSemaphore.acquire();
                try {
                    // Refreshed before the parent save so the stored model_id value agrees with
                    // the current locationId and pointId.
                    modelId = getModelId();
                    return super.setToDB(checkDoubledRecords);
                } finally {
                    locationPointSemaphore.release();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            return null;
        }

        @Override
        public Class<? extends SugarRecordComparable> getClassType() {
            return LocationPoint.class;
        }

        @Override
        public String getModelId() {
            // For example, locationId 42 and pointId 3 give "42_3".
            return locationId + "_" + pointId;
        }

        @Override
        public String getModelIdVariableName() {
            return "model_id";
        }

        public long getPointId() {
            return pointId;
        }


    }
}
