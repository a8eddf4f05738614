/*
 * Checks BreadcrumbUtils.prepareTrail on one trail given newest first. trail builds crumbs from
 * time, latitude and longitude triples on a set day. prepareTrail edits the list in place, and
 * times reads back what survived.
 */
package app.fleet;

import static org.junit.Assert.assertEquals;

import com.brisazo.monarch.sugarModel.Breadcrumb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** How the vehicle card prepares a day's trail (J8): order, hours chosen and repeated positions. */
@RunWith(RobolectricTestRunner.class)
public class BreadcrumbUtilsTest {

    /**
     * Arguments go in threes; the coordinates must be Double literals or the casts fail.
     */
    private static List<Breadcrumb> trail(Date day, Object... timeLatLon) {
        List<Breadcrumb> trail = new ArrayList<>();
        for (int i = 0; i < timeLatLon.length; i += 3) {
            Breadcrumb crumb = new Breadcrumb("", 0, 0);
            crumb.setMytime((String) timeLatLon[i]);
            crumb.setLat((Double) timeLatLon[i + 1]);
            crumb.setLon((Double) timeLatLon[i + 2]);
            crumb.calculateTimestamp(day);
            trail.add(crumb);
        }
        return trail;
    }

    private static List<String> times(List<Breadcrumb> trail) {
        List<String> times = new ArrayList<>();
        for (Breadcrumb crumb : trail) {
            times.add(crumb.getMytime());
        }
        return times;
    }

    /**
     * In the fleet's own time zone, a trail sent newest first comes out oldest first, keeps the
     * crumbs from the first hour up to (not including) the last, and drops a crumb that repeats
     * the position before it; without hours every crumb's day is kept.
     */
    @Test
    public void theTrailIsOrderedCutToTheChosenHoursAndRepeatsAreDropped() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to America/Chicago and restored in finally, so other tests
        // keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            Date day = new GregorianCalendar(2026, 6, 14).getTime();
            Object[] crumbs = {"02:00:00 PM", 41.90, -87.60, "01:50:00 PM", 41.89, -87.61, "01:40:00 PM", 41.89, -87.61,
                    "01:20:00 PM", 41.88, -87.62, "12:59:00 PM", 41.87, -87.63};

            List<Breadcrumb> hours = trail(day, crumbs);
            // Window 13:00 to 14:00: 12:59 falls before it and 2:00 PM sits on its end, so both
            // go. 1:50 PM repeats the position of 1:40 PM and is dropped, which leaves 1:20 and
            // 1:40.
            BreadcrumbUtils.prepareTrail(hours, new GregorianCalendar(2026, 6, 14, 13, 0).getTime(),
                    new GregorianCalendar(2026, 6, 14, 14, 0).getTime());
            assertEquals(Arrays.asList("01:20:00 PM", "01:40:00 PM"), times(hours));

            // A fresh list is built because the first call changed hours in place.
            List<Breadcrumb> whole = trail(day, crumbs);
            // With null hours only the repeated 1:50 PM goes, and the rest come out oldest first.
            BreadcrumbUtils.prepareTrail(whole, null, null);
            assertEquals(Arrays.asList("12:59:00 PM", "01:20:00 PM", "01:40:00 PM", "02:00:00 PM"), times(whole));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
