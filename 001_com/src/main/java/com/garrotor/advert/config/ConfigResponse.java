/*
 * Holds the outcome of a settings request and serves as both a job result and a job error. On
 * success it carries the parsed ConfigSet, endpoint and token; on failure it carries a status,
 * error code and message.
 */
package com.garrotor.advert.config;

import android.text.TextUtils;

import com.garrotor.advert.Job;

public class ConfigResponse implements Job.JobError, Job.JobResult {

	private ConfigSet settings;

	private String endpoint;

	private String token;

	/**
	 * -1 means the status or error code has not been set.
	 */
	private int status = -1;

	private int errorCode = -1;

	private String message;

	public ConfigSet getSettings() {
		return this.settings;
	}

	String getToken() {
		return this.token;
	}

	public void setSettings(ConfigSet settings) {
		this.settings = settings;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getEndpoint() {
		return this.endpoint;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	void setMessage(String message) {
		this.message = message;
	}

	public int getStatus() {
		return this.status;
	}

	public String getMessage() {
		return this.message;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * False for a null or empty token.
	 */
	public boolean hasToken() {
		return !TextUtils.isEmpty(this.token);
	}
}
