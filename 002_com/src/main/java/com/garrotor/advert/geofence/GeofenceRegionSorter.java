/*
 * Orders geofence regions relative to one fixed reference location. Higher priority comes first,
 * and within equal priority the nearest region comes first by straight-line distance. Distances
 * are computed and sorted on the first call and then cached, so later calls with different counts
 * reuse the same order.
 */
package com.garrotor.advert.geofence;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class GeofenceRegionSorter {

    private List<GeofenceRegion> regions;
    private Location location;
    private SortEntry[] entries;

    public GeofenceRegionSorter(List<GeofenceRegion> regions, Location location) {
        this.regions = regions;
        this.location = location;
    }

    public List<GeofenceRegion> getSortedRegions() {
        return getNearestRegions(-1);
    }

    /**
     * A negative count returns every region; otherwise at most count regions are returned.
     * Example: count 2 over five regions gives the first two sorted entries, and count 0 gives an
     * empty list. A null or empty input is returned as it is, not copied.
     */
    public List<GeofenceRegion> getNearestRegions(final int count) {
        if (this.regions == null || this.regions.size() == 0) {
            return this.regions;
        }

        if (entries == null) {
            entries = buildEntries();
            Arrays.sort(entries, new DistanceComparator());
        }

        List<GeofenceRegion> result = new ArrayList<>();
        for (int i = 0; i < entries.length && (i < count || count < 0); i++) {
            result.add(entries[i].region);
        }

        return result;
    }

    private SortEntry[] buildEntries() {
        SortEntry[] entries = new SortEntry[this.regions.size()];

        // One Location object is reused for every region, with only its coordinates changed each
        // time; distanceTo gives the distance in meters.
        Location loc = new Location("fused");
        int index = 0;
        for (final GeofenceRegion region : this.regions) {
            loc.setLatitude(region.getLatitude());
            loc.setLongitude(region.getLongitude());

            SortEntry entry = new SortEntry();
            entry.distance = this.location.distanceTo(loc);
            entry.region = region;
            entries[index++] = entry;
        }

        return entries;
    }

    private class DistanceComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            return compareEntries((SortEntry) arg0, (SortEntry) arg1);
        }

        public int compareEntries(SortEntry lhs, SortEntry rhs) {
            // Priority 3 sorts before priority 1 whatever the distances, and only ties fall
            // through to distance. Arrays.sort on objects is stable, so entries equal in both keys
            // keep their input order.
            if (lhs.region.getPriority() > rhs.region.getPriority()) {
                return -1;
            } else if (lhs.region.getPriority() < rhs.region.getPriority()) {
                return 1;
            } else {
                return compareDistances(lhs, rhs);
            }
        }

        private int compareDistances(SortEntry lhs, SortEntry rhs) {
            if (lhs.distance < rhs.distance) {
                return -1;
            } else if (lhs.distance > rhs.distance) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private class SortEntry {
        public GeofenceRegion region;
        public float distance;
    }

}
