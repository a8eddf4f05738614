/*
 * Keeps the signed-in user's role ids in one static set shared across the app, and moves that set
 * to and from account user data. toBundle writes the set as string entries a caller can save as
 * user data. load reads the same keys back from an AccountManager account, and setAccessControls
 * replaces the set wholesale. hasAccessControl answers role checks against whatever was loaded or
 * set last.
 */
package com.brisazo.monarch.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;

import app.fleet.MapUtils;

public abstract class AccessControl {

    /**
     * Role ids exactly as they appear in the stored set; the values are neither contiguous nor
     * ordered, so they cannot serve as indexes.
     */
    public static final int Live_Stream = 54;

    public static final int Vehicles = 14;

    public static final int Performance_Summary = 35;
    public static final int Maintenance_Logs = 16;
    public static final int Alerts_and_Notifications = 15;
    public static final int Driver_Score_Card = 3;

    public static final int Inactive_Vehicles = 42;
    public static final int Full_Activity = 41;
    public static final int Edit_Logs = 37;
    public static final int Drivers = 38;
    public static final int Asset_List = 30;
    public static final int Dispatch = 8;
    public static final int Messaging = 10;

    public static final int Speeding_Report = 18;
    public static final int Asset_Stop_Report = 23;
    public static final int Calculated_Engine_Hours = 34;
    public static final int Activity_Logs = 17;
    public static final int Mileage_Report = 6;
    public static final int State_Mileage_Report = 7;
    public static final int Alerts_by_Asset = 33;
    public static final int Engine_Off_Detail = 32;
    public static final int Vehicle_Actions = 22;
    public static final int Locations = 24;

    public static final int Edit_Locations = 44;
    public static final int View_Driver_Logs = 36;
    public static final int View_Cameras = 45;
    public static final int Daily_Engine_On_Off = 31;
    public static final int Fuel_Logs = 28;
    public static final int Route_Matrix = 46;

    // Holds all of the access control roles a user has
    private static Set<Integer> accessControls = new HashSet<Integer>();

    /**
     * Lint-only check on int parameters such as hasAccessControl's; SOURCE retention leaves
     * nothing of it at runtime.
     */
    @IntDef({Live_Stream, Vehicles, Performance_Summary, Maintenance_Logs, Alerts_and_Notifications, Full_Activity,
            Driver_Score_Card, Full_Activity, Edit_Logs, Drivers, Asset_List, Dispatch, Messaging,
            Speeding_Report, Asset_Stop_Report, Calculated_Engine_Hours, Activity_Logs, Mileage_Report, State_Mileage_Report,
            Alerts_by_Asset, Engine_Off_Detail, Vehicle_Actions, Locations, View_Driver_Logs, Edit_Locations, View_Cameras,
            Daily_Engine_On_Off, Fuel_Logs, Inactive_Vehicles, Route_Matrix})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AccessControlRole {}

    /**
     * Returns the access controls as a Bundle
     * @return Bundle of access controls to save as user data
     */
    public static Bundle toBundle() {
        Bundle userData = new Bundle();
        // An empty set still writes a length of "0", so load later finds the key and adds nothing.
        if (MapUtils.isEmptyCollection(accessControls)) {
            userData.putString("accesscontrolslength", "0");
        } else {
            // User data holds only strings, so the count and each role are stored as text: {14,
            // 54} gives length "2" plus accesscontrol0 and accesscontrol1, in the set's iteration
            // order.
            userData.putString("accesscontrolslength", "" + accessControls.size());
            int i = 0;
            for (Integer role : accessControls) {
                userData.putString("accesscontrol" + i, "" + role);
                ++i;
            }
        }

        return userData;
    }

    public static boolean hasAccessControl(@AccessControlRole int accessControl) {
        if (MapUtils.isEmptyCollection(accessControls)) {
            return false;
        } else {
            return accessControls.contains(accessControl);
        }
    }

    public static synchronized void load(Account account, AccountManager accountManager) {

        // Clearing first makes load replace rather than merge, so roles from a previously loaded
        // account do not carry over.
        accessControls.clear();// empty the previous

        // A missing or non-numeric length makes Integer.valueOf throw NumberFormatException, and
        // the set stays empty because it was already cleared.
        int length = Integer.valueOf(accountManager.getUserData(account, "accesscontrolslength"));

        // Reads keys accesscontrol0 through accesscontrol(length-1), the same keys toBundle
        // writes.
        for (int i = 0; i < length; i++) {
            accessControls.add(Integer.valueOf(accountManager.getUserData(account, "accesscontrol" + i)));
        }
    }

    public static void setAccessControls(Set<Integer> accessControls) {
        // Keeps the caller's set itself, not a copy; otherwise a fresh empty HashSet is stored, so
        // the field never becomes null.
        if (MapUtils.isNotEmptyCollection(accessControls)) {
            AccessControl.accessControls = accessControls;
        } else {
            AccessControl.accessControls = new HashSet<Integer>();
        }
    }
}
