/*
 * Stand-in for the device's geocoding service behind android.location.Geocoder, which on a device
 * is a network service of the platform and which Robolectric lacks (its own Geocoder answers per
 * instance, and the app makes a new Geocoder for each lookup). It knows the addresses given to
 * Host.address: a lookup by name finds the address of that name (case ignored), a lookup by point
 * the known address nearest to it within 100 m; otherwise, as a real service, it finds nothing.
 * Tests that geocode name it in @Config(shadows = DeviceGeocoder.class).
 */
package standin.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(Geocoder.class)
public class DeviceGeocoder {

    static final Map<String, Address> KNOWN = new LinkedHashMap<>();

    static void add(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        KNOWN.put(line.trim().toLowerCase(Locale.ROOT), address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        Address address = KNOWN.get(locationName.trim().toLowerCase(Locale.ROOT));
        if (address != null && maxResults > 0) {
            found.add(address);
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        Address nearest = null;
        float nearestMeters = 100;
        float[] meters = new float[1];
        for (Address address : KNOWN.values()) {
            Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), meters);
            if (meters[0] <= nearestMeters) {
                nearest = address;
                nearestMeters = meters[0];
            }
        }
        if (nearest != null && maxResults > 0) {
            found.add(nearest);
        }
        return found;
    }
}
