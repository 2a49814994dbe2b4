package com.garrotor.advert.mediation;

import android.app.Activity;

/**
 * Shared checks for the custom events. Each failure throws IllegalArgumentException, which the
 * callers log and rethrow.
 */
class BaseAdValidator {
  /**
   * Validate current activity
   * @param activity activity to be validated.
   * @throws IllegalArgumentException if validation fails
   */
  protected void validateActivity(final Activity activity) {
    // instanceof is false for null, so a null activity fails too.
    if (!(activity instanceof VerveAdHandler)) {
      throw new IllegalArgumentException("Activity must implement VerveAdHandler.");
    }
  }

  /**
   * Validates custom event extras. Custom event MUST not be null and instance of {@link VerveExtras},
   * with a partner keyword and a category set.
   * @param customEventExtra custom event extra parameter.
   * @throws IllegalArgumentException if validation fails.
   */
  protected void validateExtras(Object customEventExtra) {
    if (customEventExtra == null || !(customEventExtra instanceof VerveExtras)) {
      throw new IllegalArgumentException("Invalid extra parameter.");
    }
    VerveExtras extras = (VerveExtras)customEventExtra;
    // An empty keyword is rejected along with null.
    if (extras.getPartnerKeyword() == null || extras.getPartnerKeyword().length() == 0) {
      throw new IllegalArgumentException("Invalid partner keyword.");
    }
    if (extras.getCategory() == null) {
      throw new IllegalArgumentException("Invalid category.");
    }
  }
}
