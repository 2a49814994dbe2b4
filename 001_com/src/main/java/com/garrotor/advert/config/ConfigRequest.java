package com.garrotor.advert.config;

/**
 * What a configuration request is made for: the partner keyword sent with it and, when set, the
 * endpoint that replaces the built-in configuration URL.
 */
public class ConfigRequest {
	public String partnerKeyword;
	public String endpoint;
}
