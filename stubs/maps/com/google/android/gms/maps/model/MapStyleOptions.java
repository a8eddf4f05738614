// Stand-in for the Google Play services class com.google.android.gms.maps.model.MapStyleOptions.
package com.google.android.gms.maps.model;

/**
 * A map style as JSON: an array of {featureType, elementType, stylers} rules.
 */
public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        if (json == null) {
            throw new NullPointerException("json must not be null");
        }
        this.json = json;
    }

    /**
     * Stand-in plumbing, not in the real class: the JSON the map parses in setMapStyle.
     */
    public String getJson() {
        return json;
    }
}
