package app.fleet;

import com.brisazo.monarch.model.AccessControl;

public enum ScreenType {
    MAP(1),
    SETTINGS(2),
    VEHICLES(4),
    DRIVERS(6),
    VEHICLE(7),
    MESSAGING(8),
    LAST_MESSAGES(9),
    LOCATIONS_LIST(10),
    LOCATIONS_GROUPS_LIST(11),
    DRIVER_DETAILS(12),
    NESTED_MAP(16),
    GROUP_SELECTION(17),
    PRIVACY_POLICY(18),
    CAMERAS(19);

    /**
     * Ids are not contiguous and are stored in saved stacks, so changing one alters what restored
     * stacks reopen.
     */
    private int id;

    ScreenType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Unknown ids, including 0, fall back to VEHICLES and never to null.
     */
    public static ScreenType fromId(int id) {
        for (ScreenType screen : values()) {
            if (screen.getId() == id) {
                return screen;
            }
        }
        return VEHICLES;
    }

    /**
     * LOCATIONS drops one level without the drivers permission; MAP and SETTINGS drop one level
     * per missing permission: with both held they are 3 and 5, with one missing 2 and 4, with
     * both missing 1 and 3.
     */
    public int getAccessLevel() {
        boolean noDrivers = !AccessControl.hasAccessControl(AccessControl.Driver_Score_Card);
        boolean noLocations = !AccessControl.hasAccessControl(AccessControl.Locations);

        // -1 means the screen is not available
        switch (this) {
            case VEHICLES:
            case CAMERAS:
            case VEHICLE:
                return 0;
            case DRIVERS:
            case DRIVER_DETAILS:
                return noDrivers ? -1 : 1;
            case LOCATIONS_LIST:
            case LOCATIONS_GROUPS_LIST:
                return noLocations ? -1 : noDrivers ? 1 : 2;
            case MAP:
            case NESTED_MAP:
                if (noDrivers && noLocations) return 1;
                if (!noDrivers && !noLocations) return 3;
                return 2;
            case SETTINGS:
            case PRIVACY_POLICY:
                if (noDrivers && noLocations) return 3;
                if (!noDrivers && !noLocations) return 5;
                return 4;
            default:
                return -1;
        }
    }
}
