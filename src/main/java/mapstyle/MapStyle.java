/*
 * Builds a Google Maps style JSON from colour resources. Each Builder setter resolves a colour and
 * appends one rule. build copies the rules in call order and, if lightness or saturation was set,
 * adds a last rule with no feature or element type that holds them. The resulting MapStyle keeps
 * only that JSON string.
 */
package mapstyle;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.MapStyleOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A map style built from colour resources, as the JSON that GoogleMap.setMapStyle takes: one
 * rule per colour set on the {@link Builder}, then the lightness and saturation for the whole map.
 */
public class MapStyle {

    /**
     * The finished style array as text; it never changes after build.
     */
    private final String json;

    private MapStyle(String json) {
        this.json = json;
    }

    /**
     * Each call wraps the same JSON in a new MapStyleOptions.
     */
    public MapStyleOptions getMapStyleOptions() {
        return new MapStyleOptions(json);
    }

    /**
     * Every setter returns this, so calls chain; the context is used only to resolve colour
     * resources as rules are added.
     */
    public static class Builder {

        private final Context context;
        /**
         * Kept in call order; calling a setter twice adds a second rule rather than replacing the
         * first.
         */
        private final List<JSONObject> rules = new ArrayList<>();
        /**
         * Null means not set, and then no lightness or saturation styler is written.
         */
        private Integer lightness;
        private Integer saturation;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * This is the only rule without a feature type, so its colour reaches the geometry of
         * every feature.
         */
        public Builder setGeometryColor(int colorRes) {
            return addRule(null, "geometry", colorRes);
        }

        public Builder setPlaceTextColor(int colorRes) {
            return addRule("administrative", "labels.text.fill", colorRes);
        }

        public Builder setTownTextColor(int colorRes) {
            return addRule("administrative.locality", "labels.text.fill", colorRes);
        }

        public Builder setPoiTextColor(int colorRes) {
            return addRule("poi", "labels.text.fill", colorRes);
        }

        public Builder setPoiParkBackground(int colorRes) {
            return addRule("poi.park", "geometry", colorRes);
        }

        public Builder setPoiParkText(int colorRes) {
            return addRule("poi.park", "labels.text.fill", colorRes);
        }

        public Builder setRoadBackground(int colorRes) {
            return addRule("road", "geometry.fill", colorRes);
        }

        public Builder setRoadText(int colorRes) {
            return addRule("road", "labels.text.fill", colorRes);
        }

        public Builder setRoadArterialBackground(int colorRes) {
            return addRule("road.arterial", "geometry.fill", colorRes);
        }

        public Builder setRoadArterialStroke(int colorRes) {
            return addRule("road.arterial", "geometry.stroke", colorRes);
        }

        public Builder setRoadHighwayBackground(int colorRes) {
            return addRule("road.highway", "geometry.fill", colorRes);
        }

        public Builder setRoadHighwayStroke(int colorRes) {
            return addRule("road.highway", "geometry.stroke", colorRes);
        }

        public Builder setRoadHighwayText(int colorRes) {
            return addRule("road.highway", "labels.text.fill", colorRes);
        }

        public Builder setRoadLocalBackground(int colorRes) {
            return addRule("road.local", "geometry.fill", colorRes);
        }

        public Builder setRoadLocalStroke(int colorRes) {
            return addRule("road.local", "geometry.stroke", colorRes);
        }

        public Builder setTransitStationText(int colorRes) {
            return addRule("transit.station", "labels.text.fill", colorRes);
        }

        public Builder setTransitBackground(int colorRes) {
            return addRule("transit", "geometry", colorRes);
        }

        public Builder setWaterText(int colorRes) {
            return addRule("water", "labels.text.fill", colorRes);
        }

        public Builder setWaterBackground(int colorRes) {
            return addRule("water", "geometry", colorRes);
        }

        /**
         * -100 to 100, for the whole map.
         */
        public Builder setLightness(int lightness) {
            // The value is stored as given; no range check is made.
            this.lightness = lightness;
            return this;
        }

        /**
         * -100 to 100, for the whole map.
         */
        public Builder setSaturation(int saturation) {
            this.saturation = saturation;
            return this;
        }

        /**
         * Example: setWaterBackground then setLightness(-20) gives one water rule with elementType
         * geometry and a colour styler, followed by {"stylers":[{"lightness":-20}]}.
         */
        public MapStyle build() {
            JSONArray style = new JSONArray();
            for (JSONObject rule : rules) {
                style.put(rule);
            }
            try {
                // Lightness comes before saturation inside the one stylers array, whatever order
                // the setters were called in.
                JSONArray stylers = new JSONArray();
                if (lightness != null) {
                    stylers.put(new JSONObject().put("lightness", lightness));
                }
                if (saturation != null) {
                    stylers.put(new JSONObject().put("saturation", saturation));
                }
                // With neither value set no global rule is added, so a Builder with no setters
                // builds "[]".
                if (stylers.length() > 0) {
                    style.put(new JSONObject().put("stylers", stylers));
                }
            } catch (JSONException e) {
                // put throws only for a null name or a non-finite number, and neither occurs here,
                // so the checked exception is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return new MapStyle(style.toString());
        }

        /**
         * A null featureType applies the rule to every feature.
         */
        private Builder addRule(String featureType, String elementType, int colorRes) {
            // The mask drops the alpha byte, so 0xFFEBE9E4 becomes "#EBE9E4".
            String color = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, colorRes));
            // %06X keeps leading zeros, so 0xFF0000FF yields "#0000FF" rather than "#FF".
            try {
                JSONObject rule = new JSONObject();
                if (featureType != null) {
                    rule.put("featureType", featureType);
                }
                rule.put("elementType", elementType);
                // Each rule carries a single colour styler, for example
                // {"elementType":"geometry","stylers":[{"color":"#0000FF"}]}.
                rule.put("stylers", new JSONArray().put(new JSONObject().put("color", color)));
                rules.add(rule);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }
    }
}
