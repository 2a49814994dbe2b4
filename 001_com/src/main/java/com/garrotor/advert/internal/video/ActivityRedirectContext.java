/*
 * Context wrapper that sends system-service lookups and activity launches to an ActivityHost when
 * one is set, and otherwise to the base context. getSystemService asks the provider first, then
 * for the window service asks the provider's activity context, then falls back to the base.
 * Activity launches use the activity context when available. Otherwise they go through the base
 * context with FLAG_ACTIVITY_NEW_TASK when the base is not an Activity. A WAKE_LOCK permission
 * check also triggers hooking of the HTML5 video player.
 */
package com.garrotor.advert.internal.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

public class ActivityRedirectContext
  extends ContextWrapper
{
  /**
   * Null until setActivityProvider runs; while null, every lookup and launch uses the base
   * context.
   */
  private ActivityHost activityProvider;

  public ActivityRedirectContext(Context baseContext) {
    super(baseContext);

  }

  public void setActivityProvider(ActivityHost provider) {
    this.activityProvider = provider;
  }

  @Override
  public Object getSystemService(String name) {
    if (this.activityProvider == null) {
      return super.getSystemService(name);
    }

    // Any non-null service the provider returns wins over the activity and base contexts.
    Object value = this.activityProvider.getSystemService(name);
    if (value != null) {
      return value;
    }

    // The window service comes from the Activity when one is available
    if (name.equals("window"))
    {

      Context activityContext = resolveActivityContext();
      if(activityContext != null) {
        return activityContext.getSystemService(name);
      }
    }

    return super.getSystemService(name);
  }

  /**
   * Simple null-safe fetcher.
   *
   * @return the Activity context, or null if not available
   */
  private Context resolveActivityContext() {
    if (this.activityProvider != null) {
      Context context = this.activityProvider.getActivityContext();
      if (context != null) {
        return context;
      }
    }
    return null;
  }

  @Override
  public void startActivity(Intent intent)
  {
    Context con = resolveActivityContext();
    if (con != null) {
      con.startActivity(intent);
      return;
    }

    // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context;
    // setFlags replaces any flags the intent already carried.
    if (!(getBaseContext() instanceof Activity)) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    super.startActivity(intent);
  }

  @Override
  @SuppressLint("NewApi")
  public void startActivity(Intent intent, Bundle options)
  {
    Context con = resolveActivityContext();
    if (con != null) {
      con.startActivity(intent, options);
    } else {
      if (!(getBaseContext() instanceof Activity)) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      super.startActivity(intent, options);
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void startActivities(Intent[] intents)
  {
    Context con = resolveActivityContext();
    if (con != null) {
      con.startActivities(intents);
    } else {
      if (!(getBaseContext() instanceof Activity)) {
        // Each intent in the array gets the same flag, because none can launch from a non-Activity
        // context without it.
        for (Intent intent : intents) {
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
      }
      super.startActivities(intents);
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void startActivities(Intent[] intents, Bundle options)
  {
    Context con = resolveActivityContext();
    if (con != null) {
      con.startActivities(intents, options);
    } else {
      if (!(getBaseContext() instanceof Activity)) {
        for (Intent intent : intents) {
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
      }
      super.startActivities(intents, options);
    }
  }

  @Override
  public int checkCallingOrSelfPermission(String permission) {
    // A WAKE_LOCK check hooks the HTML5 video player
    if (permission.equals("android.permission.WAKE_LOCK")) {
      Html5VideoHooker.getInstance().hookPlayer();
    }

    // A throw from the permission check is reported as -1, PackageManager's PERMISSION_DENIED
    // value.
    try {
      return super.checkCallingOrSelfPermission(permission);
    } catch (Throwable t) {
    }
    return -1;
  }
}
