package com.garrotor.advert.internal.mraid;

import com.garrotor.advert.internal.JsonFields;
import com.garrotor.advert.internal.MissingPropertyException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * MRAID resize properties in dp: width, height, offsetX and offsetY are required,
 * customClosePosition defaults to "top-right" and allowOffscreen to true.
 */
public class ResizeProperties {
	private static final List<String> CLOSE_POSITIONS = Arrays.asList(
			"top-left", "top-right", "center", "bottom-left", "bottom-right", "top-center", "bottom-center");

	private int width;
	private int height;
	private int offsetX;
	private int offsetY;
	private String customClosePosition = "top-right";
	private boolean allowOffscreen = true;

	/**
	 * A missing required key throws MissingPropertyException, a wrongly typed value JSONException
	 * and an unknown close position InvalidPropertyException (an IllegalArgumentException).
	 */
	public void parse(String jsonState) throws JSONException, MissingPropertyException, IllegalArgumentException {
		JSONObject json = new JSONObject(jsonState);

		width = JsonFields.getRequiredInt(json, "width");
		height = JsonFields.getRequiredInt(json, "height");
		offsetX = JsonFields.getRequiredInt(json, "offsetX");
		offsetY = JsonFields.getRequiredInt(json, "offsetY");
		customClosePosition = JsonFields.getOptionalString(json, "customClosePosition", "top-right");
		allowOffscreen = JsonFields.getOptionalBoolean(json, "allowOffscreen", true);

		if (!CLOSE_POSITIONS.contains(customClosePosition)) {
			throw new InvalidPropertyException("Invalid customClosePosition: " + customClosePosition);
		}
	}

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("width", width);
		json.put("height", height);
		json.put("offsetX", offsetX);
		json.put("offsetY", offsetY);
		json.put("customClosePosition", customClosePosition);
		json.put("allowOffscreen", allowOffscreen);
		return json.toString();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public String getCustomClosePosition() {
		return customClosePosition;
	}

	public boolean isAllowOffscreen() {
		return allowOffscreen;
	}

	public void parseFromJson(String jsonState) throws JSONException, MissingPropertyException, IllegalArgumentException {
		parse(jsonState);
	}

	public String getJson() throws JSONException {
		return toJson();
	}
}
