/*
 * Holds whether the orientation may change and which orientation is forced, merged from partial
 * JSON and written back out with lowercase names. applyJson changes only the keys that are
 * present. toJson writes both values through orientationToString. reset restores the defaults of
 * allowing change with no forced orientation. parseFromJson, getJson and resetToDefault only
 * delegate.
 */
package com.garrotor.advert.internal.mraid;

import org.json.JSONException;
import org.json.JSONObject;

public class OrientationProperties {
	private boolean allowOrientationChange;
	private ForceOrientation forceOrientation;

	/**
	 * Serialized as "none", "portrait" and "landscape" by orientationToString and
	 * orientationFromString.
	 */
	public enum ForceOrientation {
		NONE, PORTRAIT, LANDSCAPE
    };

    public OrientationProperties(boolean allowOrientationChange, ForceOrientation forceOrientation) {
        this.allowOrientationChange = allowOrientationChange;
        this.forceOrientation = forceOrientation;
    }

    public void applyJson(String jsonState) throws JSONException {

        JSONObject jsonProps = new JSONObject(jsonState);

        if(jsonProps.has("allowOrientationChange")) {
            boolean allowOrientationChange = jsonProps.getBoolean("allowOrientationChange");
            setAllowOrientationChange(allowOrientationChange);
        }

        // An unrecognized string such as "upside-down" maps to null and leaves the current
        // orientation unchanged, without an error.
        if(jsonProps.has("forceOrientation")){
            String forceOrientationStr = jsonProps.getString("forceOrientation");
            ForceOrientation forceOrientation = orientationFromString(forceOrientationStr);
            if(forceOrientation != null) {
                setForceOrientation(forceOrientation);
            }
        }
    }

    public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("allowOrientationChange", isAllowOrientationChange());
		json.put("forceOrientation", orientationToString(getForceOrientation()));
		return json.toString();
    }

    /**
     * Maps each enum value to the string that toJson writes.
     */
    private String orientationToString(ForceOrientation orientation) {
        switch (orientation){
            case PORTRAIT:
                return "portrait";
            case LANDSCAPE:
                return "landscape";
            case NONE:
                return "none";
        }
        return null;
    }

    private ForceOrientation orientationFromString(String orientationStr) {

        // Matching is case-sensitive, so "Portrait" is not recognized and returns null.
        switch (orientationStr) {
            case "portrait":
                return ForceOrientation.PORTRAIT;
            case "landscape":
                return ForceOrientation.LANDSCAPE;
            case "none":
                return ForceOrientation.NONE;
        }
        return null;
    }

    public boolean isAllowOrientationChange() {
        return allowOrientationChange;
    }

    public ForceOrientation getForceOrientation() {
        return forceOrientation;
    }

    public void setAllowOrientationChange(boolean allowOrientationChange) {
        this.allowOrientationChange = allowOrientationChange;
    }

    public void setForceOrientation(ForceOrientation forceOrientation) {
        this.forceOrientation = forceOrientation;
    }

    /**
     * Same defaults that resetToDefault restores.
     */
    public void reset() {
        allowOrientationChange = true;
        forceOrientation = ForceOrientation.NONE;
    }

    public void parseFromJson(String jsonState) throws JSONException {
        applyJson(jsonState);
    }

    public String getJson() throws JSONException {
        return toJson();
    }

    public void resetToDefault() {
        reset();
    }
}
