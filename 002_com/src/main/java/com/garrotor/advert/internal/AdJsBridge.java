/*
 * Exposes three calls to page script running in an MraidWebView: checking whether a URL can be
 * opened, sharing text, a link or an image, and scheduling a local notification. Each call answers
 * by running a script callback in the same web view. Every call first passes through a
 * RateLimitedJsInterface and then reaches the inner handler, which moves to the main thread,
 * checks its arguments and replies with a small JSON string that carries a success flag. Sharing
 * with an image downloads it behind a progress dialog before building an intent for the chosen
 * service. The dialog field is shared between that flow and dismissProgressDialog.
 */
package com.garrotor.advert.internal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdView;
import com.garrotor.advert.VRVSDKJavascriptInterface;
import com.garrotor.advert.internal.actions.DialogHelper;
import com.garrotor.advert.internal.action.DownloadProgress;
import com.garrotor.advert.internal.actions.DownloadTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdJsBridge {

	/**
	 * Name under which the interface object is visible to page script; attachJavascriptInterface
	 * registers it under this name.
	 */
	final static String JS_INTERFACE_NAME = "inova_android_vrvsdk";

	/**
	 * Web view that receives the callbacks and supplies the context used for intents, package
	 * queries and preferences.
	 */
	private MraidWebView container;

	/**
	 * Held weakly so the bridge does not keep the ad view alive; only its parent's context is
	 * used, and only to show the progress dialog.
	 */
	private WeakReference<AdView> adViewRef = new WeakReference<AdView>(null);

	/**
	 * Dialog shown while a share image downloads; it is null when no download is shown, and both
	 * dispatchShare and dismissProgressDialog clear it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Object handed to web views: the rate limiter wrapping the inner handler, so every script
	 * call is counted before it does any work.
	 */
	private VRVSDKJavascriptInterface jsInterface;

	public AdJsBridge(AdView adView, MraidWebView container) {
		super();
		this.adViewRef = new WeakReference<AdView>(adView);
		this.container = container;
		this.jsInterface = new RateLimitedJsInterface(new VrvJsHandler());
	}
	
	private Context getContainerContext() {
		return container.getContext();
	}

	/**
	 * Returns the context of the ad view's parent, or null when the ad view has been collected or
	 * has no parent; share treats null as not attached and fails the callback.
	 */
	private Context getAttachedContext() {
		AdView adView = adViewRef.get();
		if (adView != null) {
			ViewParent parent = adView.getParent();
			if (parent != null) return ((View)parent).getContext();
		}
		return null;
	}

	/**
	 * Cancels the dialog only if it is showing, but clears the field either way, so the next share
	 * starts without a stale dialog.
	 */
	public void dismissProgressDialog() {
		// Dismiss modal dialog ( if any )
		if (progressDialog != null) {
			if (progressDialog.isShowing())
			{
				progressDialog.cancel();
			}
		}
		progressDialog = null;
	}

	/**
	 * Must be called on a web view before its page script can reach the bridge; every web view
	 * attached this way shares the one rate-limited object and therefore one call budget.
	 */
	public void attachJavascriptInterface(MraidWebView webView) {
		webView.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME);
	}

	/**
	 * JavaScript interface methods are invoked off the main thread, while dialogs, web view loads
	 * and activity starts need it, so each handler posts its work to the main looper.
	 */
	private void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Does the real work for each script call; every public method returns at once, finishes on
	 * the main thread and reports through executeCallback.
	 */
	private class VrvJsHandler implements VRVSDKJavascriptInterface {

		private boolean isNotEmpty(String text) {
			return text != null && text.length() > 0;
		}

		private void executeCallback(final String result, final String callback) {
			// Skips the reply when the web view is destroyed or the page gave no callback name, so
			// a call without a callback still runs but answers nothing.
			if (container.isDestroyed() || callback == null || callback.length() == 0) {
				AdLog.debug("VRVSDK executeCallback - container destroyed or callback not set");
				return;
			}

			AdLog.debug("VRVSDK executeCallback - result:"+result);

			// Builds a javascript: URL that calls vrvsdk.executeCallback with the result and the
			// callback name in single quotes; tabs and newlines become spaces so the URL stays on
			// one line. Example: result {"success":true} and callback cb give
			// javascript:vrvsdk.executeCallback('{"success":true}','cb');
			container.loadUrl(
				String.format("javascript:vrvsdk.executeCallback('%s','%s');", result, callback)
					.replace('\t',' ')
					.replace('\n',' ')
			);
		}

		/**
		 * Example: "Service unknown." yields {"success":false,"error":"Service unknown."}.
		 */
		private String errorJson(String error) {
			return String.format("{\"success\":false,\"error\":\"%s\"}"  , error);
		}

		@Override
		@JavascriptInterface
		public void canOpen(final String url, final String js_callback) {
			AdLog.debug("VRVSDK canOpen - url:"+url);

			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (!isNotEmpty(url)) {
						executeCallback(errorJson("Invalid Scheme/URL."), js_callback);
						return;
					}
					// A VIEW intent that some installed activity can handle gives result true,
					// otherwise false; both are success replies, and only an empty URL is an
					// error.
					Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
					if (AdUtils.isIntentAvailable(getContainerContext(),intent)) {
						executeCallback("{\"success\":true,\"result\":true}", js_callback);
					} else {
						executeCallback("{\"success\":true,\"result\":false}", js_callback);
					}
				}
			});

		}

		@Override
		@JavascriptInterface
		public void share(final String service, final String text, final String url, final String imageUrl, final String js_callback) {

			AdLog.debug("VRVSDK share - service:"+service+", text:"+text+", url:"+url+", imageUrl:"+imageUrl);

			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Fails only when text, url and imageUrl are all null or empty; any one of
					// them is enough to share.
					if (!isNotEmpty(text) && !isNotEmpty(url) && !isNotEmpty(imageUrl)) {
						executeCallback(errorJson("No data to share."), js_callback);
						return;
					}
					// With an image, the download runs first and sharing happens when it ends;
					// without one, sharing happens at once.
					if (isNotEmpty(imageUrl)) {

						Context attachedContext = getAttachedContext();
						if (attachedContext == null) {
							executeCallback(errorJson("AdView is not attached to window."), js_callback);
							return;
						}

						// The image is saved under the public Downloads directory of external
						// storage.
						final DownloadTask task = new DownloadTask(
								imageUrl,
								new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS),
								new DownloadTask.DownloadListener() {
									@Override
									public void onProgress(DownloadProgress progress) {
										// Progress is applied only while the dialog is showing, so
										// updates that arrive after it is dismissed are ignored.
										if (progressDialog != null && progressDialog.isShowing()) {
											double currVal = progress.getCurrent();
											double maxVal = progress.getTotal();
											// A negative current or total means the size is
											// unknown, so the bar switches to indeterminate.
											if (currVal < 0.0 || maxVal < 0.0) {
												progressDialog.setIndeterminate(true);
											} else {
												progressDialog.setIndeterminate(false);
												// Current is clamped to total before dividing,
												// giving a value from 0 to 100; for example, 30 of
												// 120 bytes gives 25.
												int val = (int)((Math.min(currVal, maxVal) / maxVal) * 100.0);
												progressDialog.setProgress(val);
												progressDialog.setMax(100);
											}
										}
									}

									@Override
									public void onFinished(String filePath) {
										AdLog.debug("VRVSDK share - image download successful.");
										dispatchShare(service, text, url, filePath, js_callback);
									}

									@Override
									public void onFailed(String error) {
										AdLog.debug("VRVSDK share - image download failed.");
										// A failed download still shares, only without the image.
										dispatchShare(service, text, url, null, js_callback);
									}
								}
						);

						progressDialog = DialogHelper.createProgressDialog(
								attachedContext,
								new DialogHelper.ProgressCancelListener() {
									@Override
									public void onProgressCancelled() {
										AdLog.debug("VRVSDK share - image download canceled.");
										task.cancel(false);
									}
								},
								"Preparing content. Please wait...",
								"Cancel"
						);

						// The dialog is shown before the task starts so that the first progress
						// update finds it showing.
						progressDialog.show();
						task.execute();

					} else {
						dispatchShare(service, text, url, null, js_callback);
					}
				}
			});

		}

		/**
		 * Closes any download dialog, then picks an intent builder by service name, ignoring case,
		 * with null meaning the generic send sheet, and starts the result.
		 */
		private void dispatchShare(String service, String text, String url, String imagePath, String callback) {

			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			progressDialog = null;

			Intent intent = null;

			if ("text".equalsIgnoreCase(service)) {
				intent = buildSmsIntent(text, url, imagePath);
			} else if ("mail".equalsIgnoreCase(service)) {
				intent = buildMailIntent(text, url, imagePath);
			} else if ("twitter".equalsIgnoreCase(service)) {
				intent = buildTwitterIntent(text, url, imagePath);
			} else if ("facebook".equalsIgnoreCase(service)) {
				intent = buildFacebookIntent(text, url, imagePath);
			} else if (service == null) {
				intent = buildSendIntent(text, url, imagePath);
			} else {
				executeCallback(errorJson("Service unknown."),callback);
				return;
			}

			// Any exception from starting the activity, such as no app being able to handle it, is
			// reported as "Service unavailable."
			try {
				getContainerContext().startActivity(intent);
				executeCallback("{\"success\":true}",callback);
			} catch(Exception e) {
				executeCallback(errorJson("Service unavailable."),callback);
			}

		}

		private Intent buildSendIntent(String text, String url, String imagePath) {

			// The message joins text and url with a blank line when both are present, otherwise
			// uses whichever is non-null, and otherwise stays empty; "T" and "U" become "T\n\nU".
			String message = "";
			if (text != null && url != null) {
				message = String.format("%1$s\n\n%2$s",text,url);
			} else if (text != null) {
				message = text;
			} else if (url != null) {
				message = url;
			}

			Intent intent;
			if (isNotEmpty(imagePath)) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, message);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				intent.setType("image/*");
			} else {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, message);
				intent.setType("text/plain");
			}

			return intent;

		}

		/**
		 * Orders resolved apps by their displayed label, ignoring case, so the chooser lists them
		 * alphabetically.
		 */
		private class ResolveLabelComparator implements Comparator<ResolveInfo> {

			public int compare(ResolveInfo info1, ResolveInfo info2) {
				PackageManager pm = getContainerContext().getPackageManager();
				String label1 = info1.loadLabel(pm).toString();
				String label2 = info2.loadLabel(pm).toString();
				return label1.compareToIgnoreCase(label2);
			}

		}

		/**
		 * Without an image, returns a SENDTO sms: intent carrying the message as sms_body. With an
		 * image, it builds image SEND intents for the apps that handle mms:, and returns null if
		 * there are none.
		 */
		private Intent buildSmsIntent(String text, String url, String imagePath) {

			Intent retIntent = null;
			String message = "";
			if (text != null && url != null) {
				message = String.format("%1$s\n\n%2$s",text,url);
			} else if (text != null) {
				message = text;
			} else if (url != null) {
				message = url;
			}
			if (isNotEmpty(imagePath)) {

				Intent mmsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mms:"));
				List<ResolveInfo> infos = getContainerContext().getPackageManager().queryIntentActivities(mmsIntent, 0);
				// With several apps, each gets its own SEND intent pinned to its package; the last
				// one becomes the chooser's main target and the rest are added as initial intents,
				// so the chooser offers only those apps. Apps A, B and C give C as the target and
				// A and B as extras.
				if (infos.size() > 1) {

					List<Intent> intents = new ArrayList<Intent>();
					Collections.sort(infos,new ResolveLabelComparator());

					for (ResolveInfo resolveInfo : infos) {

						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
						shareIntent.setType("image/*");

						shareIntent.setPackage(resolveInfo.activityInfo.packageName);
						intents.add(shareIntent);

					}

					Intent lastIntent = intents.remove(intents.size()-1);
					Intent chooser = Intent.createChooser(lastIntent, "Complete action using");
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
					retIntent = chooser;

				} else if (infos.size() == 1) {

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
					shareIntent.setType("image/*");

					shareIntent.setPackage(infos.get(0).activityInfo.packageName);
					retIntent = shareIntent;
				}

			} else {
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
				smsIntent.putExtra("sms_body", message);
				retIntent = smsIntent;
			}

			return retIntent;

		}

		/**
		 * Same shape as buildSmsIntent but keyed on mailto:; without an image, the message goes
		 * into EXTRA_TEXT of a SENDTO mailto: intent.
		 */
		private Intent buildMailIntent(String text, String url, String imagePath) {

			Intent retIntent = null;
			String message = "";
			if (text != null && url != null) {
				message = String.format("%1$s\n\n%2$s",text,url);
			} else if (text != null) {
				message = text;
			} else if (url != null) {
				message = url;
			}
			if (isNotEmpty(imagePath)) {

				Intent mmsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				List<ResolveInfo> infos = getContainerContext().getPackageManager().queryIntentActivities(mmsIntent, 0);
				if (infos.size() > 1) {

					List<Intent> intents = new ArrayList<Intent>();
					Collections.sort(infos,new ResolveLabelComparator());

					for (ResolveInfo resolveInfo : infos) {

						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
						shareIntent.setType("image/*");

						shareIntent.setPackage(resolveInfo.activityInfo.packageName);
						intents.add(shareIntent);

					}

					Intent lastIntent = intents.remove(intents.size()-1);
					Intent chooser = Intent.createChooser(lastIntent, "Complete action using");
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
					retIntent = chooser;

				} else if (infos.size() == 1) {

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
					shareIntent.setType("image/*");

					shareIntent.setPackage(infos.get(0).activityInfo.packageName);
					retIntent = shareIntent;
				}

			} else {
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				smsIntent.putExtra(Intent.EXTRA_TEXT, message);
				retIntent = smsIntent;
			}

			return retIntent;

		}

		private Intent buildTwitterIntent(String text, String url, String imagePath) {

			Intent retIntent = null;
			String message = "";
			if (text != null && url != null) {
				// Here text and url are joined with a comma and a space instead of a blank line.
				message = String.format("%1$s, %2$s",text,url);
			} else if (text != null) {
				message = text;
			} else if (url != null) {
				message = url;
			}

			Intent twitterIntent;
			if (isNotEmpty(imagePath)) {
				twitterIntent = new Intent(Intent.ACTION_SEND);
				twitterIntent.putExtra(Intent.EXTRA_TEXT, message);
				twitterIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				twitterIntent.setType("image/*");
			} else {
				twitterIntent = new Intent(Intent.ACTION_SEND);
				twitterIntent.putExtra(Intent.EXTRA_TEXT, message);
				twitterIntent.setType("text/plain");
			}

			// Searches the apps that accept this SEND intent for the first one whose lowercased
			// package name starts with the fixed prefix and pins the intent to it; with no match,
			// the method returns null.
			List<ResolveInfo> infos = getContainerContext().getPackageManager().queryIntentActivities(twitterIntent, 0);
			boolean hasTwitter = false;
			for(ResolveInfo info : infos) {
				String name = info.activityInfo.packageName.toLowerCase();
				if (name.startsWith("com.twitter.android")) {
					twitterIntent.setPackage(info.activityInfo.packageName);
					hasTwitter = true;
					break;
				}
			}

			if (hasTwitter) retIntent = twitterIntent;

			return retIntent;

		}

		private Intent buildFacebookIntent(String text, String url, String imagePath) {

			Intent retIntent = null;
			// Only the url is shared as text; the text argument is not used.
			String message = url != null ? url : "";

			Intent facebookIntent;
			if (isNotEmpty(imagePath)) {
				facebookIntent = new Intent(Intent.ACTION_SEND);
				facebookIntent.putExtra(Intent.EXTRA_TEXT, message);
				facebookIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				facebookIntent.setType("image/*");
			} else {
				facebookIntent = new Intent(Intent.ACTION_SEND);
				facebookIntent.putExtra(Intent.EXTRA_TEXT, message);
				facebookIntent.setType("text/plain");
			}

			// Same package-prefix search as buildTwitterIntent, with its own prefix.
			List<ResolveInfo> infos = getContainerContext().getPackageManager().queryIntentActivities(facebookIntent, 0);
			boolean hasFacebook = false;
			for(ResolveInfo info : infos) {
				String name = info.activityInfo.packageName.toLowerCase();
				if (name.startsWith("com.facebook.katana")) {
					facebookIntent.setPackage(info.activityInfo.packageName);
					hasFacebook = true;
					break;
				}
			}

			if (hasFacebook) retIntent = facebookIntent;

			return retIntent;

		}

		@Override
		@JavascriptInterface
		public void scheduleLocalNotification(final String text, final String date, final String js_callback) {
			AdLog.debug("VRVSDK scheduleLocalNotification - text:"+text+", date:"+date);

			runOnMainThread(new Runnable() {
				@Override
				public void run() {

					// Both checks run before anything is stored, so a rejected call leaves the
					// saved notifications untouched.
					if (!isNotEmpty(text)) {
						executeCallback(errorJson("Notification text missing."), js_callback);
						return;
					}

					final Date notifDate = AdUtils.parseDate(date);
					if (notifDate == null) {
						executeCallback(errorJson("Notification date missing or invalid."), js_callback);
						return;
					}

					// Stores the raw date string rather than the parsed Date, so later reads parse
					// it again.
					saveNotification(text,date);

					AdUtils.scheduleNotification(getContainerContext(), text, notifDate);

					executeCallback("{\"success\":true}",js_callback);
				}

				// Rewrites the list stored in the verveapi preferences under ad_notifications as
				// {"notifications":[{notifText, notifDate}, ...]}. It keeps only stored entries
				// whose dates are still in the future and appends the new entry.
				private void saveNotification(String text, String dateString) {
					JSONArray notifications = new JSONArray();
					SharedPreferences prefs = getContainerContext().getSharedPreferences("verveapi", Context.MODE_PRIVATE);
					if (prefs.contains("ad_notifications")) {
						String string = prefs.getString("ad_notifications", "");
						// Stored JSON that cannot be read stops the copy at that point; entries
						// already kept are still written back with the new one.
						try {
							Date refDate = new Date();
							JSONObject object = new JSONObject(string);
							JSONArray array = object.getJSONArray("notifications");
							for (int i = 0; i < array.length(); i++) {
								JSONObject notification = array.getJSONObject(i);
								Date date = AdUtils.parseDate(notification.getString("notifDate"));
								// Entries with unparsable or past dates are dropped, which keeps
								// the stored list from growing without bound.
								if (date != null && date.getTime() > refDate.getTime()) {
									notifications.put(notification);
								}
							}
						} catch (Exception ignored) {}
					}

					try {
						JSONObject notification = new JSONObject();
						notification.put("notifText", text);
						notification.put("notifDate", dateString);
						notifications.put(notification);

						JSONObject result = new JSONObject();
						result.put("notifications", notifications);

						// commit writes synchronously, on the main thread this runs on.
						prefs.edit().putString("ad_notifications", result.toString()).commit();
					} catch (JSONException ignored) { }
				}

			});

		}

	}

}
