package com.garrotor.advert.adattribution;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts regions by priority, then by distance from one fixed location given at construction.
 */
class RegionSorter {
    private static class RegionDistance {
        public float distance;
        public GeofenceRegion region;
    }

    private List<GeofenceRegion> regions;
    private Location location;
    private RegionDistance[] sortedEntries;

    public RegionSorter(List<GeofenceRegion> regions, Location location) {
        this.regions = regions;
        this.location = location;
    }

    /*
     * Returns all regions, sorted by priority and distance.
     */
    public List<GeofenceRegion> getNearestRegions() {
        return getNearestRegions(-1);
    }

    /**
     * Returns at most the N (max count) nearest regions from the given
     * geofences collection and the given location value. The returned list
     * is sorted by region priority, and by distance if priority is equal.
     *
     * @param count the maximum number of regions to return (N), or a negative value for all
     *
     * @return the N nearest regions from the provided set
     */
    public List<GeofenceRegion> getNearestRegions(int count) {
        // nothing to sort, return the input list as it is
        if (this.regions == null || this.regions.size() == 0)
            return this.regions;

        // Entries are built and sorted on the first call only. Later calls reuse them, so changes
        // made to the region list after that are not seen.
        if (this.sortedEntries == null) {
            this.sortedEntries = buildEntries();
            Arrays.sort(this.sortedEntries, new RegionComparator());
        }

		List<GeofenceRegion> regions = new ArrayList<GeofenceRegion>();

		for (int i = 0; i < this.sortedEntries.length; i++) {
            // A negative count takes every entry, and 0 gives an empty list. For example, count 3
            // with 5 entries returns the first 3.
            if (i >= count && count >= 0)
                break;

            regions.add(this.sortedEntries[i].region);
        }

        return regions;
    }

    /* Converts the list of regions into RegionDistance entries
     * that include the distance from the given Location value. */
    private RegionDistance[] buildEntries() {
        RegionDistance[] entries = new RegionDistance[this.regions.size()];
        // A single Location is reused for every region; only its latitude and longitude matter to
        // distanceTo().
        Location geofenceLocation = new Location("fused");
        int i = 0;

        for (GeofenceRegion region : this.regions) {
            geofenceLocation.setLatitude(region.getLatitude());
            geofenceLocation.setLongitude(region.getLongitude());

            RegionDistance entry = new RegionDistance();
            // Distance in meters to the region center, not to its edge.
            entry.distance = this.location.distanceTo(geofenceLocation);
            entry.region = region;

            entries[i++] = entry;
        }

        return entries;
    }

    /*
     * Orders entries by priority (highest first), then by distance (nearest first).
     */
    private static class RegionComparator implements Comparator<RegionDistance> {
        @Override
        public int compare(RegionDistance a1, RegionDistance a2) {
            return compareEntries(a1, a2);
        }

        // sorts the entries by priority descending, then by distance ascending
        private int compareEntries(RegionDistance a1, RegionDistance a2) {
            // Example: a region with priority 5 at 2 km sorts before one with priority 1 at 10 m.
            if (a1.region.getPriority() > a2.region.getPriority())
                return -1;
            if (a1.region.getPriority() < a2.region.getPriority())
                return 1;

            return compareDistances(a1, a2);
        }

        private int compareDistances(RegionDistance a1, RegionDistance a2) {
            // Ties return 0. Arrays.sort on objects is stable, so regions with equal priority and
            // distance keep their input order.
            if (a1.distance < a2.distance)
                return -1;
            if (a1.distance > a2.distance)
                return 1;
            return 0;
        }
    }
}
