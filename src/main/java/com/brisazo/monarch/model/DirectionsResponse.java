/*
 * Gson mapping of a directions reply: a status string and a list of routes. Each route holds legs
 * with start and end points, distance and duration, and each leg holds steps with their own
 * endpoints and an encoded polyline string.
 */
package com.brisazo.monarch.model;

import java.util.List;

import geo.GeoPoint;

import com.google.gson.annotations.SerializedName;

public class DirectionsResponse {

    @SerializedName("routes")
    public List<Routes> routes;
    @SerializedName("status")
    public String status;

    public class Routes {
        @SerializedName("legs")
        public List<Legs> legs;
    }

    public class Legs {
        @SerializedName("steps")
        public List<Step> steps;
        @SerializedName("start_location")
        GeoPoint start_location;
        @SerializedName("end_location")
        public GeoPoint end_location;
        @SerializedName("distance")
        public Pack distance;
        @SerializedName("duration")
        public Pack duration;
    }

    public class Step {
        @SerializedName("start_location")
        public GeoPoint start_location;
        @SerializedName("end_location")
        public GeoPoint end_location;
        @SerializedName("polyline")
        Polyline polyline;
    }

    /**
     * Pairs a numeric value with the text sent alongside it, used for both distance and duration.
     */
    public class Pack {
        @SerializedName("value")
        public long value;
        @SerializedName("text")
        public String text;

    }

    private class Polyline {
        @SerializedName("points")
        public String points;
    }
}
