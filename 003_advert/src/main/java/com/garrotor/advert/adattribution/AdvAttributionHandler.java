package com.garrotor.advert.adattribution;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;

import com.gimbal.internal.service.GimbalService;
import com.gimbal.internal.service.GimbalServiceStartStopReceiver;
import com.garrotor.advert.beacon.BeaconService;
import com.garrotor.advert.beacon.BeaconWrapper;
import com.garrotor.advert.config.GimbalConfig;
import com.garrotor.advert.gimbal.BluetoothUtils;
import com.garrotor.advert.gimbal.GimbalSettings;
import com.garrotor.advert.gimbal.GimbalWrapper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper for monitoring geofences and Gimbal beacons, and handling the corresponding data gathering and syncing operations.
 */
public final class AdvAttributionHandler {

	/**
	 * Regions are sorted only when there are at least this many; the sort task also gets this
	 * value as the number of regions to keep.
	 */
	private static final short SORT_BATCH_SIZE = 100;

	private GimbalConfig gimbalConfig;
	
	/**
	 * Synchronized list: single calls are atomic, but anything that iterates it must hold the
	 * list's lock, as getMonitoredIds and updateGeofences do.
	 */
	private final List<GeofenceRegion> monitoredRegions;

	private Context context;

	private GeofenceLocationHandler locationTracker;
	
	private GimbalWrapper gimbalWrapper;
	private BeaconWrapper beaconWrapper;
	
	private PendingIntent queryTaskIntent;
	private PendingIntent sortTaskIntent;
	private PendingIntent dispatchTaskIntent;
	
	/**
	 * Set by destroy: stops new scheduling, makes service actions be ignored, and turns request
	 * completions into the final dispatch.
	 */
	private boolean finishing = false;

	private final boolean bleSupported;
	
	private boolean appInBackground;
	
	public AdvAttributionHandler(Context context, GimbalConfig gimbalConfig, boolean appInBackground) {
	
		monitoredRegions = Collections.synchronizedList(new ArrayList<GeofenceRegion>());

		// The application context is kept so no activity is retained; startGimbal later casts this
		// to Application.
		this.context = context.getApplicationContext();
		this.appInBackground = appInBackground;
		this.gimbalConfig = gimbalConfig;

		bleSupported = BluetoothUtils.isBLESupported(this.context);
				
		initialize();
	}	

	/**
	 * Start monitoring location updates and iBeacons.
	 */
	private void initialize() {
		Logger.logDebug("AdvAttributionHandler - init");
		
		// ENABLE is dispatched before location tracking and Gimbal start, mirroring DISABLE as the
		// first step of destroy.
		SupportServiceUtils.dispatchGeofenceEvent(this.context, GeofenceEvent.EventType.ENABLE, null, null, null);
		
		locationTracker = new GeofenceLocationHandler(this.context);
		locationTracker.connect();
		
		if(!startGimbal()) {
			Logger.logDebug("Gimbal cannot be created !");
		}
		initBeaconWrapper();
	}

	/**
	 * Enable/disable Gimbal
	 * 
	 * @param enable If true Gimbal will be enabled, otherwise disabled
	 */
	public void enableGimbal(boolean enable) {
		if (enable) {
			if(gimbalWrapper == null) {
				if(!startGimbal()) {
					Logger.logDebug("Gimbal cannot be created !");
				}
			}			
		} else {
			stopGimbal();
		}
	}
	
	/**
	 * Notification sent by {@link VerveSupportService} when an action is handled
	 * 
	 * @param action The action handled in {@link VerveSupportService}
	 */
	public void notifyFromService(String action) {
		if(finishing) {
			Logger.logDebug("VerveSupportService - " + action + " action ignored, isFinishing !");
			return;
		}
		if ("start_support_service".equals(action)) {
			
			SupportServiceUtils.broadcastLocal(context, "ADV_ATTRIBUTION_ENABLED");
			
			// On first launch, geofences left from an earlier install are cleared.
			// CachedRegionsCallback(null) adds nothing and skips START events, and its completion
			// starts the query task.
			if (AdvAttributionSettings.isFirstLaunch(context)) {
				
				// this is the first launch, clear all cached regions before
				// registering geofences
				
				SupportServiceUtils.removeAllGeofences(context, new CachedRegionsCallback(null));
				
				// The flag is cleared right away, without waiting for the removal callback.
				AdvAttributionSettings.setFirstLaunch(context, false);
				
			} else {
				
				// load the previously monitored regions
				new LoadMonitoredRegionsTask(context, new RegionsCallback() {
					public void onRegionsLoaded(java.util.List<GeofenceRegion> regions) {
						if (regions == null || regions.isEmpty()) {
							// there are no cached regions, query the server for new ones
							runQueryTask();
						} else { 
							// update monitored regions and start geofencing immediately (without query)
							SupportServiceUtils.addGeofences(context, SupportServiceUtils.toGeofences(regions),
									new CachedRegionsCallback(regions));				
						}
					}					
				}).execute();								
			}
			
		} else if ("geofence_query_request".equals(action)) {
			runQueryTask();
			
		} else if ("geofence_sort_request".equals(action)) {
			runSortTask();
			
		} else if ("geofence_dispatch_events_request".equals(action)) {
			runDispatchTask();
			
		} else {
			// Any other action just makes sure Gimbal runs; startGimbal does nothing if a wrapper
			// already exists.
			if(!startGimbal()) {
				Logger.logDebug("Gimbal cannot be created !");
			}
		}
	}	
	
	/**
	 * Returns true only when a new wrapper was created. It returns false when Gimbal is disabled,
	 * BLE is missing, the API key is empty, or a wrapper already exists.
	 */
	private boolean startGimbal() {
		if(GimbalSettings.isGimbalEnabled(context)) {
			if(bleSupported) {
				String gimbalAPIKey = GimbalSettings.getGimbalAPIKey(context);
				if(!TextUtils.isEmpty(gimbalAPIKey)) {
					String gimbalGoogleProjectApiNumber = GimbalSettings.getGimbalGoogleProjectApiNumber(context);
					
					if(gimbalWrapper == null) {
						// The Gimbal receiver and service components are enabled before the
						// wrapper initializes.
						setGimbalComponentsEnabled(context, true);
						gimbalWrapper = new GimbalWrapper();
						gimbalWrapper.initialize((Application)context, gimbalAPIKey, gimbalGoogleProjectApiNumber);
						GimbalEventHandler.broadcastActionIfNeeded(context, "GIMBAL_START");
						return true;
					}
				} else {
					Logger.logDebug("Gimbal API key not set!!!");
				}
			} else {
				Logger.logWarning("Device does not support Bluetooth LE. Beacon monitoring will not work.");
				BeaconEventHandler.reportDeviceNotSupported(context);					
			}
		} else {
			Logger.logWarning("Gimbal disabled from Settings or configuration!");
		}
		return false;
	}
	
	/**
	 * Without BLE nothing is touched. Otherwise the components are disabled even when no wrapper
	 * exists.
	 */
	private void stopGimbal() {
		if(bleSupported) {
			if(gimbalWrapper != null) {
				gimbalWrapper.destroy();
				gimbalWrapper = null;
			}
			setGimbalComponentsEnabled(context, false);
		}
	}

	private void setGimbalComponentsEnabled(Context context, boolean enable) {
		try {
			// DEFAULT returns the components to their manifest state rather than forcing them on.
			// DONT_KILL_APP keeps the app's process running during the change.
			int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			 
		    PackageManager pm = context.getPackageManager(); 
		    pm.setComponentEnabledSetting(new ComponentName(context, GimbalServiceStartStopReceiver.class), state, PackageManager.DONT_KILL_APP); 
		    pm.setComponentEnabledSetting(new ComponentName(context, GimbalService.class), state, PackageManager.DONT_KILL_APP); 
		} catch (Exception ex) {
			Logger.logWarning("enableGimbalComponents: " + ex.getMessage());
		}
	}

	private void initBeaconWrapper() {
		if(bleSupported) {
			beaconWrapper = new BeaconWrapper(context, appInBackground);			
		} else {
			Logger.logWarning("Device does not support Bluetooth LE. Beacon monitoring will not work.");
			BeaconEventHandler.reportDeviceNotSupported(context);											
		}
	}

	private void stopBeacon() {
		if(bleSupported) {
			if(beaconWrapper != null) {
				beaconWrapper.destroy(context);
				beaconWrapper = null;
			}

			// The beacon service is stopped even when no wrapper was created.
			Intent intent = new Intent(context, BeaconService.class);
			context.stopService(intent);
		}
	}
	
	
	/**
	 * Cancel all scheduled tasks
	 */
	private void cancelScheduledTasks() {
		
		Logger.logDebug("VerveSupportService - cancel tasks");
				
		// Intents are nulled so the next scheduleTasks call starts from no pending alarms.
		ScheduleHelper.cancelEvent(context, queryTaskIntent);
		queryTaskIntent = null;
		
		ScheduleHelper.cancelEvent(context, sortTaskIntent);
		sortTaskIntent = null;
		
		ScheduleHelper.cancelEvent(context, dispatchTaskIntent);
		dispatchTaskIntent = null;
	}
	
	/**
	 * Request handler for creating, removing and dispatching events. 
	 */
	private class GeofenceRequestCallback implements RequestCallback {

		protected List<GeofenceRegion> removeList;
		protected List<GeofenceRegion> addList;
		protected boolean skipStartEvent = false;

		public GeofenceRequestCallback() {
			this.removeList = null;
			this.addList = null;
		}

		public GeofenceRequestCallback(List<GeofenceRegion> removeList, List<GeofenceRegion> addList) {
			this.removeList = removeList;
			this.addList = addList;
		}
		
		@Override
		public void onSuccess(GeofenceRequester.RequestType requestType) {
			
			String[] ids = new String[0];
			
			switch (requestType) {
			
			case REMOVE_ALL:
				
				// clear all monitored regions
				String[] removedIds;
				// The IDs are taken under the lock before clearing, so the END event carries the
				// regions that were actually removed.
				synchronized (monitoredRegions) {
					removedIds = SupportServiceUtils.toGeofenceIds(monitoredRegions);
				}
				Logger.logDebug("VerveSupportService - removed all monitored geofences");
				monitoredRegions.clear();
				persistMonitoredIds();
				
				if (removedIds != null && removedIds.length > 0) {
					SupportServiceUtils.dispatchGeofenceEvent(context, GeofenceEvent.EventType.END, GeofenceEvent.MonitoredType.REGION, removedIds, null);			
				}
				break;
				
			case REMOVE_LIST:
				
				if (removeList != null)
					ids = SupportServiceUtils.toGeofenceIds(removeList);
				
				Logger.logDebug("VerveSupportService - removed " + ids.length + " geofence(s)");
				
				// remove specified regions from the monitored regions
				monitoredRegions.removeAll(removeList);
				persistMonitoredIds();
				
				if (ids.length > 0) {
					SupportServiceUtils.dispatchGeofenceEvent(context, GeofenceEvent.EventType.END, GeofenceEvent.MonitoredType.REGION, ids, null);			
				}
				
				// if there are also geofences to add, add them now
				if (addList != null && !addList.isEmpty()) {
					// This same callback handles the follow-up ADD_LIST, so addList is merged into
					// monitoredRegions there. notifyCompletion runs after each of the two steps.
					SupportServiceUtils.addGeofences(context, SupportServiceUtils.toGeofences(addList), this);
				}				
				
				break;
				
			case ADD_LIST:
				
				if (addList != null)
					ids = SupportServiceUtils.toGeofenceIds(addList);
				
				Logger.logDebug("VerveSupportService - added " + ids.length + " geofence(s)");
				
				// add specified regions to the monitored regions
				monitoredRegions.addAll(addList);
				persistMonitoredIds();
				
				// Cached regions were already reported as started in an earlier session, so no new
				// START event is sent for them.
				if (!skipStartEvent && ids.length > 0) {
					SupportServiceUtils.dispatchGeofenceEvent(context, GeofenceEvent.EventType.START, GeofenceEvent.MonitoredType.REGION, ids, null);			
				}
				
				break;
				
			default:
				break;
			}
			
			notifyCompletion();
		}

		@Override
		public void onFailure(GeofenceRequester.RequestType requestType, Exception e) {
			
			switch (requestType) {
			case REMOVE_ALL:
				Logger.logDebug("VerveSupportService - failed to remove all monitored geofences", e);
				break;

			case REMOVE_LIST:
				Logger.logDebug("VerveSupportService - failed to remove geofence(s)", e);
				break;

			case ADD_LIST:
				Logger.logDebug("VerveSupportService - failed to add geofence(s)", e);
				break;

			default:
				break;
			}
			
			notifyCompletion();
		}
		
		/**
		 * This runs after both success and failure. While finishing it starts the final dispatch;
		 * for cached-region requests it starts the regular query cycle.
		 */
		private void notifyCompletion() {
			if (finishing) {
				// the handler is shutting down, run the final dispatch
				runFinalDispatch();
			} else if (skipStartEvent) {
				// the geofences were started from cached regions, so run the query task as normal
				runQueryTask();
			}
		}		
	}
	
	/** Custom callback to handle cached regions - we don't want to trigger 'start' events for them */
	private class CachedRegionsCallback extends GeofenceRequestCallback {

		public CachedRegionsCallback(List<GeofenceRegion> addList) {
			super();
			this.addList = addList;
			this.skipStartEvent = true;
		}
	}
	
	/**
	 * Get IDs of all monitored regions
	 * 
	 * @return The IDs of the regions we are currently monitoring
	 */
	String[] getMonitoredIds() {
		// The lock is held because converting to IDs iterates the list.
		synchronized (monitoredRegions) {
			return SupportServiceUtils.toGeofenceIds(monitoredRegions);
		}
	}
	
	/**
	 * Remove all monitored geofences
	 */
	private void clearAllGeofences() {
		// Tasks are cancelled first so a query or sort cannot register geofences after the
		// removal.
		cancelScheduledTasks();
		SupportServiceUtils.removeAllGeofences(context, new GeofenceRequestCallback());		
	}
	
	/**
	 * Remove and add geofences so that the monitored geofences match the specified list
	 * 
	 * @param regions The regions to monitor
	 */
	private void updateGeofences(List<GeofenceRegion> regions) {
		
		if (regions == null || regions.isEmpty()) {
			// if we are not passed any regions to monitor, remove all current geofences
			SupportServiceUtils.removeAllGeofences(context, new GeofenceRequestCallback());
			return;
		}
		
		// determine the list of geofences to add / remove
		List<GeofenceRegion> toRemove = new ArrayList<GeofenceRegion>();
		List<GeofenceRegion> toAdd = new ArrayList<GeofenceRegion>();

		synchronized (monitoredRegions) {
			for (GeofenceRegion region : regions) {
				if (!monitoredRegions.contains(region)) {
					// this region is not already being monitored, add it
					toAdd.add(region);
				}
			}
			for (GeofenceRegion region : monitoredRegions) {
				if (!regions.contains(region)) {
					// we are monitoring this region, but it is not in the new
					// list, so remove it
					toRemove.add(region);
				}
			}
		}
		
		if (!toRemove.isEmpty()) {
			// if we need to remove any geofences, do this first, and then add
			// any new ones we need to monitor in the callback
			SupportServiceUtils.removeGeofences(context, SupportServiceUtils.toGeofences(toRemove),
					new GeofenceRequestCallback(toRemove, toAdd));
		} else if (!toAdd.isEmpty()) {
			// nothing to remove, so add any new geofences immediately
			SupportServiceUtils.addGeofences(context, SupportServiceUtils.toGeofences(toAdd),
					new GeofenceRequestCallback(null, toAdd));
		} else {
			Logger.logDebug("VerveSupportService - 0 geofences to add/remove");
		}
		
	}
	
	/**
	 * Store ids for all current monitored regions.
	 */
	private void persistMonitoredIds() {
		// Runs asynchronously with a snapshot of the IDs taken now.
		new UpdateMonitoredRegionsTask(context, getMonitoredIds()).execute();
	}
	
	private void scheduleQueryTask() {
		scheduleTasks(AdvAttributionSettings.getPeriodForQueryTask(context));
	}
	
	/**
	 * Reschedules all three tasks together; only the query period can vary per call. Each task has
	 * its own request code (50000 to 50002). Nothing is scheduled once finishing is set.
	 */
	private void scheduleTasks(long queryPeriod) {
		if (finishing)
			return;
		
		Logger.logDebug("VerveSupportService - schedule tasks");
		
		queryTaskIntent = ScheduleHelper.scheduleEvent(context, queryTaskIntent, queryPeriod, "geofence_query_request", 50000);
		sortTaskIntent = ScheduleHelper.scheduleEvent(context, sortTaskIntent, AdvAttributionSettings.getPeriodForSortTask(context), "geofence_sort_request", 50001);
		dispatchTaskIntent = ScheduleHelper.scheduleEvent(context, dispatchTaskIntent, AdvAttributionSettings.getPeriodForDispatchEventsTask(context), "geofence_dispatch_events_request", 50002);
	}
	
	/**
	 * The query task loads regions and beacons for the current location and passes the beacons to the beacon wrapper.
	 * It repeats according to the {@link AdvAttributionSettings#getPeriodForQueryTask}
	 */
	void runQueryTask() {
		
		// Every query run cancels all three tasks and ends by scheduling them again, on success,
		// on error, or when there is no location.
		Logger.logDebug("VerveSupportService - do query task...");
		
		// stop any further scheduling, we schedule the next one after we finish
		cancelScheduledTasks();
		
		if (locationTracker == null) {
			// Only after destroy is the tracker null; scheduleTasks then does nothing because
			// finishing is set.
			scheduleQueryTask();
			return;
		}

		// start a query task
		Location location = locationTracker.getLocation();
		if (location == null) {
			// location is not available, wait a little while and try again
			scheduleTasks(15 * 60 * 1000); // 15 mins
		} else {
			final Location myLocation = location;
			new GetRegionsAndBeaconsTask(context, myLocation, new RegionsAndBeaconsCallback() {			
				public void onRegionsLoaded(List<Object> regions) {
					if (beaconWrapper != null) {
						List beacons = BeaconService.convertFromObjects(regions);
						// An empty beacon list only updates a service that is already running, so
						// an empty result never starts it.
						if (beacons.isEmpty()) {
							// with no beacons, update the monitored regions only if the service is already running
							if (beaconWrapper.isServiceRunnig()) {
								beaconWrapper.addNewMonitoringRegions(context, beacons);
							}
						} else {
							// Send the new regions to beacon wrapper
							beaconWrapper.addNewMonitoringRegions(context, beacons);
						}
						
						// After the update, the beacon service is stopped if the wrapper reports
						// it may quit.
						if (beaconWrapper.canServiceQuit()) {
							beaconWrapper.stopBeacon(context);
						}
					}
		
					scheduleQueryTask();
				}
	
				public void onError(Exception e) {
					scheduleQueryTask();
				}
				
			}).execute();
		}
	}
	
	/**
	 * The sorting task pulls all the regions we have saved locally, and sorts them by distance to our last-known location. We then update the geofences to include
	 * only the closest 100 regions. This repeats according to the {@link AdvAttributionSettings#getPeriodForSortTask}
	 */
	private void runSortTask() {
		Logger.logDebug("VerveSupportService - do sort task...");
		
		if (locationTracker == null) {
			scheduleQueryTask();
			return;
		}
		
		// start a sort task - do nothing without a location
		final Location location = locationTracker.getLocation();
		if (location == null) {
			// location is not available, just wait until the next task
			return;
		}
		
		// load all the cached regions
		new LoadRegionsTask(context, new RegionsCallback() {	
			public void onRegionsLoaded(List<GeofenceRegion> regions) {
				// With 99 regions all are monitored unchanged; with 100 or more they are sorted by
				// distance and trimmed to SORT_BATCH_SIZE.
				if (regions.size() < SORT_BATCH_SIZE) {
					// we don't have enough regions to filter
					updateGeofences(regions);
				} else {
					// filter the regions by location and then call
					// updateGeofences with the new list
					new GeofenceRegionsSortTask(regions, location, SORT_BATCH_SIZE, new GeofenceRegionsSortTask.Listener() {
						@Override
						public void onFinished(List<GeofenceRegion> regions) {
							updateGeofences(regions);
						}
					}).execute();
				}
			}			
		}).execute();						
	}
	
	void runDispatchTask() {
		Logger.logDebug("VerveSupportService - dispatch events...");
		new PostEventsTask(context).execute();		
	}
	
	/**
	 * Destroy all running timers, clear all geofences and ensure the final dispatch runs.
	 */
	public void destroy() {

		// finishing must be set before clearAllGeofences, so the REMOVE_ALL completion runs the
		// final dispatch and scheduleTasks ignores late callers.
		SupportServiceUtils.dispatchGeofenceEvent(context, GeofenceEvent.EventType.DISABLE, null, null, null);
		
		Logger.logDebug("AdvAttributionHandler - destroy");

		// the final dispatch will run in the request handler after we clear the geofences
		finishing = true;
		clearAllGeofences();
				
		locationTracker.disconnect();
		locationTracker = null;
		
		stopGimbal();

		stopBeacon();
	}
	
	private void runFinalDispatch() {
		// ensure we get all new events posted before shutting down
		runDispatchTask();
	}

	public void reinit(GimbalConfig gimbalConfig) {

		// An API key defined in resources takes precedence, so configuration changes never restart
		// Gimbal in that case.
		if(!TextUtils.isEmpty(Utils.getResString(context, "verve_sdk_gimbal_api_key"))) {
			Logger.logDebug("AdvAttribution - do not reinit Gimbal.");
			// the Gimbal API key is set in resources, so do not override it from configuration
			return;
		}
		Logger.logDebug("AdvAttribution - reinit");
		
		// While Gimbal is enabled it is always restarted. Otherwise it is restarted only when the
		// new config's toString differs from the stored one.
		if(GimbalSettings.isGimbalEnabled(context)) {
			restartGimbal();
		} else {
			if(this.gimbalConfig == null || !gimbalConfig.toString().equals(this.gimbalConfig.toString())) {
				this.gimbalConfig = gimbalConfig;
				restartGimbal();
			}
		}
	}
	
	private void restartGimbal() {
		stopGimbal();
		if(!startGimbal()) {
			Logger.logDebug("Gimbal cannot be created on configuration change!");
		}
	}
	
	/**
	 * Only an existing beacon wrapper is updated; a later one gets the stored value when it is
	 * created.
	 */
	public void setAppInBackground(boolean appInBackground) {
		this.appInBackground = appInBackground;
		if(beaconWrapper != null) {
			beaconWrapper.setAppInBackground(this.appInBackground);
		}
	}
}
