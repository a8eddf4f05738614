/*
 * Keeps the user's default asset group (an id, a name and two further ids) in static fields backed
 * by SharedPreferences, each key being a fixed prefix plus the current user name so every account
 * has its own values. Getters load a field from preferences the first time it is null, and save
 * writes both memory and preferences. A separate temporary selection set by cache overrides the
 * saved group in the getEffective methods until clear empties memory.
 */
package app.fleet;

import android.content.SharedPreferences;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.sugarModel.DriverSugar;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;

import java.util.List;

public class AssetGroupStore {

    /**
     * Null means not yet read from preferences; once a getter fills a field it returns the
     * in-memory value, so a change of user only takes effect after clear.
     */
    private static Integer groupId;
    private static String groupName;
    private static Integer driversId;
    private static Integer vehiclesId;
    /**
     * Temporary selection set by cache; it is never written to preferences.
     */
    private static Integer cachedId;
    private static String cachedName;
    private static List<DriverSugar> drivers;
    private static List<Vehicle> vehicles;


    /**
     * Resets memory only; stored preferences stay, so the next getter reloads them under whichever
     * user name is current then.
     */
    public static void clear() {
        groupId = null;
        driversId = null;
        vehiclesId = null;
        groupName = null;
        cachedId = null;
        cachedName = null;
        drivers = null;
        vehicles = null;
    }

    public static Integer getGroupId() {
        if (groupId == null) {
            // When nothing is stored under this user's key, the fallback value is kept in the
            // field just like a stored one.
            groupId = MonarchApplication.getPreferences(MonarchApplication.getAppContext()).getInt("DEFAULT_ASSET_GROUP_ID" + AccountAuthenticator.getCurrentUserName(), -1000);
        }
        return groupId;
    }

    public static String getGroupName() {
        if (groupName == null) {
            groupName = MonarchApplication.getPreferences(MonarchApplication.getAppContext()).getString("DEFAULT_ASSET_GROUP_NAME" + AccountAuthenticator.getCurrentUserName(), null);
        }
        return groupName;
    }

    public static Integer getDriversId() {
        if (driversId == null) {
            driversId = MonarchApplication.getPreferences(MonarchApplication.getAppContext()).getInt("DEFAULT_ASSET_GROUP_DRIVERS" + AccountAuthenticator.getCurrentUserName(), 10024);
        }
        return driversId;
    }

    public static Integer getVehiclesId() {
        if (vehiclesId == null) {
            vehiclesId = MonarchApplication.getPreferences(MonarchApplication.getAppContext()).getInt("DEFAULT_ASSET_GROUP_VEHICLES" + AccountAuthenticator.getCurrentUserName(), 10024);
        }
        return vehiclesId;
    }

    /**
     * Prefers the cached selection and falls back to the saved, preference-backed id while
     * cachedId is null.
     */
    public static Integer getEffectiveGroupId() {
        if (cachedId != null) {
            return cachedId;
        } else {
            return getGroupId();
        }
    }

    public static String getEffectiveGroupName() {
        if (cachedName != null) {
            return cachedName;
        } else {
            return getGroupName();
        }
    }

    public static void save(Integer groupId, String groupName,  Integer driversId, Integer vehiclesId) {
        AssetGroupStore.groupId = groupId;
        AssetGroupStore.driversId = driversId;
        AssetGroupStore.vehiclesId = vehiclesId;
        AssetGroupStore.groupName = groupName;
        SharedPreferences sharedPreferences = MonarchApplication.getPreferences(MonarchApplication.getAppContext());
        sharedPreferences.edit().putInt("DEFAULT_ASSET_GROUP_ID" + AccountAuthenticator.getCurrentUserName(), groupId).apply();
        sharedPreferences.edit().putString("DEFAULT_ASSET_GROUP_NAME" + AccountAuthenticator.getCurrentUserName(), groupName).apply();
        // A null id leaves the stored value untouched while the field becomes null, so the next
        // getDriversId or getVehiclesId call reloads the older stored value.
        if (driversId != null) {
            sharedPreferences.edit().putInt("DEFAULT_ASSET_GROUP_DRIVERS" + AccountAuthenticator.getCurrentUserName(), driversId).apply();
        }
        if (vehiclesId != null) {
            sharedPreferences.edit().putInt("DEFAULT_ASSET_GROUP_VEHICLES" + AccountAuthenticator.getCurrentUserName(), vehiclesId).apply();
        }
    }

    public static void cache(Integer cachedId, String cachedName, List<Vehicle> vehicles, List<DriverSugar> drivers) {
        AssetGroupStore.vehicles = vehicles;
        AssetGroupStore.drivers = drivers;
        AssetGroupStore.cachedId = cachedId;
        AssetGroupStore.cachedName = cachedName;
    }

    public static List<DriverSugar> getDrivers() {
        return drivers;
    }

    public static List<Vehicle> getVehicles() {
        return vehicles;
    }

    /**
     * Only cachedId is checked: a cache call with a null id but non-null lists still reports
     * false.
     */
    public static boolean hasCache() {
        return cachedId != null;
    }
}
