package com.garrotor.advert.internal.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garrotor.advert.internal.MissingPropertyException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResizePropertiesTest {

    @Test
    public void sizeAndOffsetsAreRequiredTheClosePositionMustBeAnMraidOneAndTheRestDefaults() throws Throwable {
        ResizeProperties properties = new ResizeProperties();

        MissingPropertyException missing = assertThrows(MissingPropertyException.class,
                () -> properties.parse("{\"width\":300,\"height\":250,\"offsetX\":10}"));
        assertEquals("Missing property: offsetY", missing.getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> properties.parse("{\"width\":300,\"height\":250,\"offsetX\":0,\"offsetY\":0,\"customClosePosition\":\"left\"}"));

        properties.parse("{\"width\":300,\"height\":250,\"offsetX\":-20,\"offsetY\":40}");
        JSONObject json = new JSONObject(properties.toJson());
        assertEquals(-20, json.getInt("offsetX"));
        assertEquals("top-right", properties.getCustomClosePosition());
        assertTrue(properties.isAllowOffscreen());
    }
}
