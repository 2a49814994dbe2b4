package com.garrotor.advert.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * The include/exclude rules by which supp_data_config switches the collected values on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class SupplementalSectionsTest {

    @Test
    public void aWholeSectionIsIncludedButAnExcludedValueStaysOff() {
        SettingsFlags flags = new SettingsFlags(Collections.singletonList("settings"), Collections.singletonList("settings_language"));
        assertTrue(flags.isEnabled());
        assertTrue(flags.getTimezone());
        assertFalse(flags.getLanguage());
    }

    @Test
    public void anIncludedValueSwitchesOnItsSectionOnly() {
        BatteryValues battery = new BatteryValues(Collections.singletonList("battery_powerSave"), null);
        assertTrue(battery.isEnabled());
        assertTrue(battery.isPowerSaveEnabled());
        assertFalse(battery.isChargeStateEnabled());
        assertFalse(new DeviceValues(Collections.singletonList("battery_powerSave"), null).isEnabled());
    }

    @Test
    public void noIncludeListIncludesAllButExcludedSectionsAndASectionWithoutListsIsOff() {
        assertTrue(new DemographicsValues(null, Collections.singletonList("battery")).isAgeEnabled());
        assertFalse(new BatteryValues(null, Arrays.asList("battery")).isEnabled());
        assertFalse(new SettingsFlags().getTimezone());
    }
}
