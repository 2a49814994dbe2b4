/*
 * Declares script-callable app actions: checking whether a package can be opened, with a named
 * callback, sharing content, and scheduling a local notification.
 */
package com.garrotor.advert;

import android.webkit.JavascriptInterface;

public interface VRVSDKJavascriptInterface {

	@JavascriptInterface
	public void canOpen(String packageName, String callback);

	@JavascriptInterface
	public void share(String body, String subject, String imageUrl, String link, String chooserTitle);

	@JavascriptInterface
	public void scheduleLocalNotification(String date, String text, String notifID);
}
