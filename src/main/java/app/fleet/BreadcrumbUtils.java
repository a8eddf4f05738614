package app.fleet;

import com.brisazo.monarch.sugarModel.Breadcrumb;

import app.util.ListFilter;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class BreadcrumbUtils {

    /**
     * Reverses the {@link Breadcrumb} trail if its first crumb has a later
     * timestamp than the second one.
     */

    private static void orderTrailByTime(List<Breadcrumb> breadcrumbList) {

        // Zero or one crumb needs no ordering, and the get(1) below would fail on a single crumb.
        if (breadcrumbList.size() <= 1)
            return;

        /* first trail crumb has a later time than the next one */
        if (breadcrumbList.get(0).getTimestamp() > breadcrumbList.get(1).getTimestamp()) {

            // Only the first two crumbs are compared, so a descending trail becomes ascending; a
            // mixed trail is left for the sort in prepareTrail.
            Collections.reverse(breadcrumbList);
        }

    }


    /**
     * Filters the crumb list by the given date range and drops crumbs
     * repeating the previous position
     *
     * @param breadcrumbList - {@link Breadcrumb} list
     */
    private static void filterTrail(List<Breadcrumb> breadcrumbList, final Date startDate, final Date endDate) {

        // The range filter runs only when both dates are given; with either one null, no crumb is
        // dropped by time.
        if (startDate != null && endDate != null) {

            // filter by time range
            new ListFilter<Breadcrumb>() {

                long startTime = startDate.getTime();
                long endTime = endDate.getTime();

                @Override
                public boolean accept(Breadcrumb value) {

                    return MapUtils.isInRange(value.getTimestamp(), startTime, endTime);
                }

            }.filter(breadcrumbList);
        }

        // filter out the position that are same as the last position
        new ListFilter<Breadcrumb>() {

            // These fields persist across accept calls, so a crumb is dropped when its position
            // exactly equals the crumb checked just before it.
            double lastLat = 0;
            double lastLon = 0;
            boolean changed = true;

            @Override
            public boolean accept(Breadcrumb value) {

                changed = (value.getLat() != lastLat) || (value.getLon() != lastLon);
                lastLat = value.getLat();
                lastLon = value.getLon();

                return changed;
            }

        }.filter(breadcrumbList);


    }

    /**
     * Prepares the crumb's list.
     * <p>
     * Orders and sorts the list, then filters it by the date range
     * and drops repeated positions
     *
     * @param breadCrumbs Pass {@link Breadcrumb}'s list
     * @param startDate   "from" date
     * @param endDate     "to" date
     */
    public static void prepareTrail(List<Breadcrumb> breadCrumbs,
                              Date startDate,
                              Date endDate) {

        // Nothing runs unless MapUtils.isNotEmptyCollection accepts the list. The sort uses
        // Breadcrumb's natural ordering and comes before filtering, so the repeat check compares
        // neighbours in sorted order.
        if (MapUtils.isNotEmptyCollection(breadCrumbs)) {

            /* order the list */
            orderTrailByTime(breadCrumbs);

            /* sort list */
            Collections.sort(breadCrumbs);


            /* filter the list - by date range and by repeated positions */
            filterTrail(breadCrumbs, startDate, endDate);


        }
    }

}
