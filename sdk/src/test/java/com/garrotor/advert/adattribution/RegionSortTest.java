package com.garrotor.advert.adattribution;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sort the engine runs before monitoring: the regions nearest to the device, higher priority
 * first, at most as many as it monitors.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionSortTest {

    @Test
    public void theNearestRegionsAreKeptHigherPriorityFirst() {
        List<GeofenceRegion> regions = new ArrayList<>();
        // 101 regions going north from the device, one 0.01 degree further each, listed farthest first.
        for (int i = 100; i >= 0; i--) {
            regions.add(new GeofenceRegion("r" + i, null, 40.0 + i * 0.01, -74.0, 100f, 0, 0));
        }
        regions.add(new GeofenceRegion("vip", null, 45.0, -74.0, 100f, 0, 5));
        Location device = new Location("gps");
        device.setLatitude(40.0);
        device.setLongitude(-74.0);

        List<GeofenceRegion> nearest = new RegionSorter(regions, device).getNearestRegions(100);
        assertEquals(100, nearest.size());
        assertEquals("vip", nearest.get(0).getId());
        assertEquals("r0", nearest.get(1).getId());
        assertEquals("r98", nearest.get(99).getId());
    }
}
