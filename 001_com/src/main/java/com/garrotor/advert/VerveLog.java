package com.garrotor.advert;

import android.util.Log;

import androidx.annotation.IntRange;

/**
 * isEnabled() always returns false, so setLogLevel never goes below INFO and debug() discards its
 * message.
 */
public class VerveLog {

  public static boolean isEnabled() {
    return false;
  }

  private static int logLevel = Log.ERROR;

  /**
   * Levels up to Log.DEBUG are raised to Log.INFO while logging is not enabled.
   *
   * @param level use one of values of: Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR
   */
  static void setLogLevel(@IntRange(from = Log.VERBOSE, to = Log.ERROR) int level) {
    // For example, DEBUG or VERBOSE becomes INFO; WARN and ERROR are kept.
    if (!VerveLog.isEnabled() && level <= Log.DEBUG) {
      level = Log.INFO;
    }
    logLevel = level;
  }

  private static void log(int logLevel, String message) {
    if (!VerveLog.isLoggable(logLevel)) {
      return;
    }
    switch (logLevel) {
      case Log.VERBOSE:
        Log.v("VerveAdSdk", message);
        break;
      case Log.DEBUG:
        Log.d("VerveAdSdk", message);
        break;
      case Log.INFO:
        Log.i("VerveAdSdk", message);
        break;
      case Log.WARN:
        Log.w("VerveAdSdk", message);
        break;
      case Log.ERROR:
        Log.e("VerveAdSdk", message);
        break;
      default:
        Log.e("VerveAdSdk", message);
        break;
    }
  }

  /**
   * A message passes when its level is at or above the configured one. The default ERROR lets only
   * errors through.
   */
  private static boolean isLoggable(int logLevel) {
    return logLevel >= VerveLog.logLevel;
  }

  static void verbose(String message) {
    VerveLog.log(Log.VERBOSE, message);
  }

  public static void debug(String message) {
  }

  public static void info(String message) {
    VerveLog.log(Log.INFO, message);
  }

  public static void warn(String message) {
    VerveLog.log(Log.WARN, message);
  }

  public static void error(String message) {
    VerveLog.log(Log.ERROR, message);
  }

  /**
   * @return {@link Log} level.
   */
  static int getLogLevel() {
    return VerveLog.logLevel;
  }

}
