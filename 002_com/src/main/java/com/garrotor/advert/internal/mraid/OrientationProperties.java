/*
 * Holds whether the ad may change orientation and which orientation it forces, and converts both
 * to and from JSON using the names "portrait", "landscape" and "none". parseJson updates only the
 * keys present in the input, so values from the constructor, a setter or resetOrientation survive
 * when a key is absent. toJson always writes both fields.
 */
package com.garrotor.advert.internal.mraid;

import org.json.JSONException;
import org.json.JSONObject;

public class OrientationProperties {

    public static enum Orientation {
        NONE, PORTRAIT, LANDSCAPE,
    }

    private boolean allowOrientationChange;
    private Orientation forceOrientation;

    /**
	 * Creates a new OrientationProperties object and populates it with the specified
	 * allowOrientationChange and forceOrientation values.
	 */
	public OrientationProperties(boolean allowOrientationChange, 
			Orientation forceOrientation) {
		super();
		this.allowOrientationChange = allowOrientationChange;
		this.forceOrientation = forceOrientation;
	}

    /**
     * A forceOrientation string that is not one of the three known names maps to null and leaves
     * the current value unchanged; an allowOrientationChange value that JSONObject cannot read as
     * a boolean throws JSONException.
     */
    public void parseJson(String jsonAsString) throws JSONException {
        JSONObject json = new JSONObject(jsonAsString);
        if (json.has("allowOrientationChange")) {
            setAllowOrientationChange(json.getBoolean("allowOrientationChange"));
        }
        if (json.has("forceOrientation")) {
            Orientation value = stringToOrientation(json.getString("forceOrientation"));
            if (value != null) {
                setForceOrientation(value);
            }
        }
    }

    /**
     * For example, allowOrientationChange true with LANDSCAPE yields an object holding
     * "allowOrientationChange": true and "forceOrientation": "landscape".
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("allowOrientationChange", isAllowOrientationChange());
        json.put("forceOrientation", orientationToString(getForceOrientation()));
        return json.toString();
    }

	private String orientationToString(Orientation orientation) {
		switch(orientation) {
		case PORTRAIT :
			return "portrait";
		case LANDSCAPE :
			return "landscape";
		case NONE :
			return "none";
		}
		return null;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "Portrait" or " portrait" returns null and
	 * parseJson ignores it.
	 */
	private Orientation stringToOrientation(String orientation) {
		if (orientation.equals("portrait")) {
			return Orientation.PORTRAIT;
		} else if (orientation.equals("landscape")) {
			return Orientation.LANDSCAPE;
		} else if (orientation.equals("none")) {
			return Orientation.NONE;
		}
		return null;
	}

	public boolean isAllowOrientationChange() {
		return allowOrientationChange;
	}

	public Orientation getForceOrientation() {
		return forceOrientation;
	}

	public void setAllowOrientationChange(boolean allowOrientationChange) {
		this.allowOrientationChange = allowOrientationChange;
	}

	public void setForceOrientation(Orientation forceOrientation) {
		this.forceOrientation = forceOrientation;
	}
	
	/**
	 * Restores the unconstrained state: orientation changes allowed and no forced orientation.
	 */
	public void resetOrientation() {
		allowOrientationChange = true;
		forceOrientation = Orientation.NONE;
	}

}
