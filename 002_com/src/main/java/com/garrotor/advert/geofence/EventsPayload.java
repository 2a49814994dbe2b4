package com.garrotor.advert.geofence;

import android.content.Context;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * The events report: a POST of the events JSON.
 */
class EventsPayload {

	private String eventsJson;

	void init(Context context, String eventsJson) {
		this.eventsJson = eventsJson;
	}

	HttpUriRequest buildRequest(String url, Context context) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(eventsJson, ContentType.APPLICATION_JSON));
		return post;
	}
}
