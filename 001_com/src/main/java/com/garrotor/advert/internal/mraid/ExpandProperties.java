/*
 * Holds the width, height and custom-close flag of an expanded ad, updated from partial JSON and
 * written back out as JSON with isModal. sizeUnset starts true and becomes false once a width or
 * height is set through JSON or a setter; setSizeUnset and setIsDefaultSize can set it again.
 */
package com.garrotor.advert.internal.mraid;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandProperties {
	private int width;
	private int height;
	private final boolean modal; // always true
	private Boolean useCustomClose;
	private boolean sizeUnset = true;

	public ExpandProperties(int width, int height, Boolean useCustomClose){
		this.width = width;
		this.height = height;
		this.useCustomClose = useCustomClose;
		modal = true;
	}

	public void applyJson(String jsonState) throws JSONException {

		JSONObject jsonProps = new JSONObject(jsonState);

		// Only keys that are present are applied, so {"height":250} changes the height alone. A
		// non-numeric value makes getInt throw JSONException.
		if(jsonProps.has("width")) {
			int width = jsonProps.getInt("width");
			setWidth(width);
			sizeUnset = false;
		}

		if(jsonProps.has("height")) {
			int height = jsonProps.getInt("height");
			setHeight(height);
			sizeUnset = false;
		}

		if(jsonProps.has("useCustomClose")){
			setUseCustomClose(jsonProps.getBoolean("useCustomClose"));
		}
	}

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("width", getWidth());
		json.put("height", getHeight());
		json.put("useCustomClose", getUseCustomClose());
		json.put("isModal", isModal());
		return json.toString();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Boolean getUseCustomClose() {
		return useCustomClose;
	}

	public boolean isModal() {
		return modal;
	}

	/**
	 * Any explicit width clears the unset flag, as setHeight also does.
	 */
	public void setWidth(int width) {
		this.width = width;
		sizeUnset = false;
	}

	public void setHeight(int height) {
		this.height = height;
		sizeUnset = false;
	}

	public void setSizeUnset(boolean isUnset) {
		sizeUnset = isUnset;
	}

	public void setUseCustomClose(Boolean useCustomClose) {
		this.useCustomClose = useCustomClose;
	}

	public boolean isSizeUnset(){
		return sizeUnset;
	}

	/**
	 * Alias of applyJson. getJson, isUseCustomClose and setIsDefaultSize below delegate in the
	 * same way.
	 */
	public void parseFromJson(String jsonState) throws JSONException {
		applyJson(jsonState);
	}

	public String getJson() throws JSONException {
		return toJson();
	}

	public Boolean isUseCustomClose() {
		return getUseCustomClose();
	}

	public void setIsDefaultSize(boolean isDefaultSize) {
		setSizeUnset(isDefaultSize);
	}
}
