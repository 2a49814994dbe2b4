/*
 * Holds the precondition checks shared by the custom events; each failed check throws
 * IllegalArgumentException.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;

/**
 * Base class for all custom events.
 * 
 */
class VerveEventBase {

	protected void validateActivity(Context context) {
		// The context must be both an Activity and a VerveAdHandler; either one alone fails.
		if (!(context instanceof Activity) || !(context instanceof VerveAdHandler)) {
			throw new IllegalArgumentException("Activity must implement VerveAdHandler.");
		}
	}

	/**
	 * Checks run in order: null extras, then a null or empty partner keyword, then a null
	 * category.
	 */
	protected void validateExtras(VerveExtras extras) {
		if (extras == null) {
			throw new IllegalArgumentException(
					"The \"VerveExtras\" object was detected to be null. Please make sure that 1) VerveExtras has been set on the CustomEventExtras dictionary object and 2) the label used in the AdMob/DFP UI matches the label used to set the VerveExtras object in the CustomEventExtras dictionary.");
		}
		if (extras.getPartnerKeyword() == null || extras.getPartnerKeyword().length() == 0) {
			throw new IllegalArgumentException("Invalid partner keyword.");
		}
		if (extras.getCategory() == null) {
			throw new IllegalArgumentException("Invalid category.");
		}
	}
}
