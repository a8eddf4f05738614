/*
 * Callback through which a selection reports which kind of item was picked, as an ItemKind.
 */
package app.fleet;

public interface ItemSelectionListener {
    enum ItemKind {
        VEHICLE,
        VEHICLES,
        BREADCRUMB,
        SINGLE_LOCATION,
        GROUP_LOCATION,
        LOCATION_GROUP_CONTENER,
        DRIVERS
    }

    void onItemSelected(ItemKind kind);
}
