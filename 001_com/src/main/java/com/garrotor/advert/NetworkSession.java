/*
 * Records a timed network request: the constructor stamps the start time, markEnded stamps the end
 * time, and getElapsedMillis returns the difference. Each session also carries an identifier, a
 * request kind with a display title and a path, and a connection type. detectNetworkType derives
 * that type from the active network that ConnectivityManager reports, and maps mobile subtypes
 * through NetworkType.fromSubtype.
 */
package com.garrotor.advert;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

/**
 * A network session represents a timed network request.
 * 
 */
public class NetworkSession {
	/**
	 * Kind of the request
	 */
	public enum RequestType {
		/**
		 * Each kind pairs a display title, returned by toString, with a path segment from getPath;
		 * for example CONFIGURATION gives "Configuration Call" and "configuration_call".
		 */
		ADCEL_DISPLAY("AdCel (Display)", "ad_cel_display"),
		ADCEL_VIDEO("AdCel (Video)", "ad_cel_video"),
		CONFIGURATION("Configuration Call", "configuration_call"),
		SUPPLEMENTAL("Supplemental Data", "supplemental_data");
		
		private String title;

		private String path;
		
		private RequestType(String title, String path) {
			this.title = title;
			this.path = path;
		}

		@Override
		public String toString() {
			return title;
		}


		public String getPath() {
			return path;
		}
	}
	
	/**
	 * Representation of a network connection type.
	 *
	 */
	public enum NetworkType {
		/**
		 * The label is what toString returns, e.g. TYPE_WIFI prints "wifi" and UNKNOWN prints
		 * "N/A".
		 */
		TYPE_NOT_CONNECTED  ("none"),
		TYPE_WIFI  	        ("wifi"),
		TYPE_1xRTT          ("1xRTT"),
		TYPE_CDMA           ("CDMA"),
        TYPE_TD_SCDMA       ("TD_SCDMA"),
		TYPE_EDGE           ("EDGE"),
		TYPE_EVDO_0         ("EVDO_0"),
		TYPE_EVDO_A         ("EVDO_A"),
		TYPE_GPRS           ("GPRS"),
		TYPE_HSDPA          ("HSDPA"),
		TYPE_HSPA           ("HSPA"),
		TYPE_HSUPA          ("HSUPA"),
		TYPE_UMTS           ("UMTS"),
		TYPE_EHRPD          ("EHRPD"),
		TYPE_EVDO_B         ("EVDO_B"),
	    TYPE_HSPAP          ("HSPAP"),
	    TYPE_IDEN           ("IDEN"),
	    TYPE_LTE            ("LTE"),
	    TYPE_GSM            ("GSM"),
		UNKNOWN			    ("N/A");
				
		private String label;

		private NetworkType(String s) {
			label = s;
		}
		
		/**
		 * Network type for the given mobile network subtype.
		 */
		static NetworkType fromSubtype(int subtype) {
			// Maps each listed TelephonyManager subtype constant to the enum constant of the same
			// name; any other subtype code yields UNKNOWN.
			switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return NetworkType.TYPE_GPRS;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return NetworkType.TYPE_EDGE;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return NetworkType.TYPE_CDMA;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return NetworkType.TYPE_EVDO_0;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return NetworkType.TYPE_EVDO_A;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return NetworkType.TYPE_EVDO_B;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return NetworkType.TYPE_1xRTT;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return NetworkType.TYPE_HSDPA;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return NetworkType.TYPE_HSUPA;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return NetworkType.TYPE_HSPA;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return NetworkType.TYPE_EHRPD;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return NetworkType.TYPE_UMTS;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return NetworkType.TYPE_HSPAP;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NetworkType.TYPE_IDEN;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NetworkType.TYPE_LTE;
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return NetworkType.TYPE_GSM;
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return NetworkType.TYPE_TD_SCDMA;
				default:
					return NetworkType.UNKNOWN;
			}
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	private long startTime;
	
	private long endTime;
	
	private String identifier;
	
	private RequestType kind;
	
	private NetworkType networkType;
	
	public NetworkSession(String identifier,
			@NonNull RequestType kind, @NonNull NetworkType networkType) {
		this.identifier = identifier;
		this.kind = kind;
		this.networkType = networkType;
		// Timing starts at construction, so the measured span runs from creating the session until
		// markEnded.
		this.startTime = System.currentTimeMillis();
	}

	public String getIdentifier() {
		return identifier;
	}
	
	public RequestType getKind() {
		return kind;
	}
	
	public NetworkType getNetworkType() {
		return networkType;
	}

	/**
	 * Marks the session ended.
	 */
	public void markEnded() {
		// Each call replaces the previous end time, so only the last call counts.
		endTime = System.currentTimeMillis();
	}
	
	/**
	 * @return elapsed time in milliseconds (can be called only after {@link #markEnded()}
	 * call).
	 */
	public int getElapsedMillis() {
		// Wall-clock difference narrowed to int; until markEnded runs, endTime is still 0, so the
		// result is no elapsed time. Spans beyond Integer.MAX_VALUE milliseconds, about 24.8 days,
		// would wrap.
		return (int) (endTime - startTime);
	}
	
	/**
	 * @param context - the context.
	 * @return the type of the active network connection.
	 */
	public static NetworkType detectNetworkType(@NonNull Context context) {
		// Without a ConnectivityManager the type is UNKNOWN; with no active network, or one
		// neither connected nor connecting, it is TYPE_NOT_CONNECTED.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();

			boolean isConnected = info != null && info.isConnectedOrConnecting();
			if (isConnected) {
				int type = info.getType();

				switch (type) {
					// Both mobile types resolve through their radio subtype, e.g. an LTE
					// connection gives TYPE_LTE; Wi-Fi maps directly and any other transport, such
					// as Ethernet, becomes UNKNOWN.
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE:
						return NetworkType.fromSubtype(info.getSubtype());
					case ConnectivityManager.TYPE_WIFI:
						return NetworkType.TYPE_WIFI;
					default:
						return NetworkType.UNKNOWN;
				}
			} else {
				return NetworkType.TYPE_NOT_CONNECTED;
			}
		} else {
			return NetworkType.UNKNOWN;
		}
	}
}
