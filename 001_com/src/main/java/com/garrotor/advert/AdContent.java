/*
 * Holds one mutable ad content string behind a getter and setter.
 */
package com.garrotor.advert;

public class AdContent {
	
	private String content;
	
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
