package com.brisazo.monarch.model;

import java.util.List;

import geo.GeoPoint;

import serialization.JsonName;

/**
 * Mirrors a directions JSON response: routes hold legs, and legs hold steps.
 */
public class DirectionsResponse {

    @JsonName("routes")
    public List<Routes> routes;
    @JsonName("status")
    public String status;

    /**
     * The nested classes are non-static, so every instance needs an enclosing DirectionsResponse.
     */
    public class Routes {
        @JsonName("legs")
        public List<Legs> legs;
    }

    public class Legs {
        @JsonName("steps")
        public List<Step> steps;
        @JsonName("start_location")
        GeoPoint start_location;
        @JsonName("end_location")
        public GeoPoint end_location;
        @JsonName("distance")
        public Pack distance;
        @JsonName("duration")
        public Pack duration;
    }

    public class Step {
        @JsonName("start_location")
        public GeoPoint start_location;
        @JsonName("end_location")
        public GeoPoint end_location;
        @JsonName("polyline")
        Polyline polyline;
    }

    /**
     * Pairs a numeric value with its display text. Legs use it for both distance and duration.
     */
    public class Pack {
        @JsonName("value")
        public long value;
        @JsonName("text")
        public String text;

    }

    private class Polyline {
        @JsonName("points")
        public String points;
    }
}
