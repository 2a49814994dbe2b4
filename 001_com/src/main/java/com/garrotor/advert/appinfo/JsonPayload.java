/*
 * Abstract type whose toJson builds a payload's JSON object, as AppDetails does.
 */
package com.garrotor.advert.appinfo;

import org.json.JSONObject;

abstract class JsonPayload {
    abstract JSONObject toJson() throws Exception;
}
