/*
 * One recorded position (lat, lon, speed, heading and a clock-time string), stored through Sugar
 * ORM, filled by Gson and shown on a map as a cluster item. Ordering uses getTimestamp, which
 * returns the value set by calculateTimestamp when there is one and otherwise only the parsed time
 * of day. The RANDOM constructor builds sample points near a given position.
 */
package com.brisazo.monarch.sugarModel;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class Breadcrumb extends com.orm.SugarRecord
        implements Serializable, ClusterItem, Comparable<Breadcrumb> {

    private static final String RANDOM = "RANDOM";
    private static final String TAG = Breadcrumb.class.getName();
    private static final SimpleDateFormat inputTimeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
    @Expose
    @SerializedName("lat")
    private double lat;
    @Expose
    @SerializedName("lon")
    private double lon;
    @Expose
    @SerializedName("speed")
    private int speed;
    @Expose
    @SerializedName("dir")
    private int dir;
    @Expose
    @SerializedName("mytime")
    private String mytime;
    /**
     * Not exposed to Gson; it stays null until calculateTimestamp sets it.
     */
    Long timestamp;

    public Breadcrumb(String which, double defaultLat, double defaultLng) {
        Random rand = new Random();

        // Only "RANDOM" fills the fields: each coordinate moves by up to 1/12 degree either way,
        // speed falls in 0 to 79 and dir in 0 to 359. Any other value leaves the numbers at 0 and
        // mytime null.
        switch (which) {
            case RANDOM:
                this.lat = defaultLat + (rand.nextDouble() - 0.5) / 6;
                this.lon = defaultLng + (rand.nextDouble() - 0.5) / 6;
                this.speed = (int) (rand.nextDouble() * 80);
                this.dir = (int) (rand.nextDouble() * 360);
                this.mytime = "07:33:54 PM";

                break;
        }
    }

    private Date getParsedTime() {
        Date timestamp = null;
        try {
            // Parses mytime as a 12-hour clock time with AM/PM, giving a Date on 1 Jan 1970 in the
            // default time zone.
            timestamp = new SimpleDateFormat("hh:mm:ss a", Locale.US).parse(mytime);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparseable text falls back to the current date and time.
            timestamp = new Date();
        }

        return timestamp;
    }

    public long getTimestamp() {
        // A value from calculateTimestamp wins; without one, only the 1970 time-of-day millis are
        // returned, so crumbs compare by clock time alone.
        if (timestamp != null) {
            return timestamp;
        }
        return getParsedTime().getTime();
    }

    @Override
    public int compareTo(@NonNull Breadcrumb other) {
        // Ascending by timestamp; Long.compare returns the sign without the overflow a subtraction
        // could produce.
        return Long.compare(getTimestamp(), other.getTimestamp());
    }

    /**
     * Adds the time of day to the date's millis: "07:33:54 PM" adds 70,434,000 ms. The parsed
     * time lies on 1 Jan 1970 in the default time zone, so that zone's offset is added back.
     */
    public void calculateTimestamp(Date date) {
        long time = getParsedTime().getTime();
        // In a UTC+2 zone the parse gives 63,234,000, and the offset of 7,200,000 restores
        // 70,434,000. The added amount is therefore the same in any zone, and any time of day
        // already in date is added on top.
        timestamp = date.getTime() + time + TimeZone.getDefault().getOffset(time);
    }

    public int getDir() {
        return dir;
    }

    public double getLat() {
        return lat;
    }

    public LatLng getLatLng() { return new LatLng(lat, lon); }

    public double getLon() {
        return lon;
    }

    public String getMytime() {
        return mytime;
    }

    @Override
    public LatLng getPosition() {
        return getLatLng();
    }

    /**
     * Title, snippet and z-index are all left null for the clustering library.
     */
    @Override
    public String getSnippet() {
        return null;
    }

    public int getSpeed() { return speed; }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setMytime(String mytime) {
        this.mytime = mytime;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public String toString() {
        return "Breadcrumb(" + "lat=" + getLat() + ", lon=" + getLon() +
                ", speed=" + getSpeed() + ", dir=" + getDir() + ", mytime=" + getMytime() + ")";
    }
}
