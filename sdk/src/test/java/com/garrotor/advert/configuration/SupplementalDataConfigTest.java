package com.garrotor.advert.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The "key=value" form of supp_data_config: include/exclude lists around the other parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class SupplementalDataConfigTest {

    @Test
    public void listsAreCutAtTheOtherParametersAndExcludedKindsAreOff() {
        SupplementalDataConfig config = new SupplementalDataConfig(
                "include=battery, location, endpoint=http://127.0.0.1/supp, exclude=location, delivery_interval=2hours");
        assertEquals("battery,location", config.getIncludeStr());
        assertEquals("location", config.getExcludeStr());
        assertEquals("http://127.0.0.1/supp/", config.getEndpoint());
        assertEquals(2 * 60 * 60 * 1000L, config.getDeliveryIntervalMs());
        assertTrue(config.batteryConfig.isEnabled());
        assertFalse(config.locationConfig.isEnabled());
        assertFalse(config.deviceConfig.isEnabled());
    }

    @Test
    public void withoutParametersEverythingIsCollectedEverySixHours() {
        SupplementalDataConfig config = new SupplementalDataConfig("");
        assertTrue(config.gimbalConfig.isEnabled());
        assertEquals(6 * 60 * 60 * 1000L, config.getDeliveryIntervalMs());
    }

    @Test
    public void aFractionalDeliveryIntervalKeepsTheSixHours() {
        SupplementalDataConfig config = new SupplementalDataConfig("delivery_interval=1.5hours");
        assertEquals(6 * 60 * 60 * 1000L, config.getDeliveryIntervalMs());
    }
}
