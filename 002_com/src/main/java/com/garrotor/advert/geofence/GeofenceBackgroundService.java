/*
 * Runs geofence monitoring as a sticky Android service that a start intent turns on and a stop
 * intent ends after every geofence is removed. While running, one Timer drives a one-shot query
 * (WaypointsTask for the last known location), a periodic sort that picks the nearest regions, and
 * a periodic dispatch (PostEventsTask). The regions list mirrors the registered geofences:
 * updateMonitoredRegions diffs against it, and RequestResultCallback changes it only when a
 * request succeeds, then passes the ids on and broadcasts START or END. Each query cancels the
 * timer and reschedules all three jobs when it returns.
 */
package com.garrotor.advert.geofence;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.garrotor.advert.internal.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeofenceBackgroundService extends Service {

	/**
	 * Region lists shorter than this are monitored whole; lists of this size or longer go to
	 * GeofenceRegionsSortTask with this value as the limit.
	 */
	private static final short SORT_BATCH_SIZE = 100;

	static final String ACTION_START 	= "start";
	static final String ACTION_STOP  	= "stop";

	/**
	 * Static so isRunning needs no instance; set by the first start action and cleared only in
	 * onDestroy.
	 */
	private static boolean running 		= false;
	/**
	 * Never reset once a stop sets it: later intents are only logged, and scheduleTasks schedules
	 * nothing.
	 */
	private boolean finishing 			= false;

	/**
	 * Null while nothing is scheduled; a cancelled Timer takes no new tasks, so each schedule
	 * builds a fresh one.
	 */
	private Timer timer;
	
	private GeofenceLocationHandler locationProvider;
	/**
	 * Single calls go through the synchronized wrapper; iteration and multi-step reads still lock
	 * the list, as Collections.synchronizedList requires.
	 */
	private List<GeofenceRegion> regions;

	// ---------------------------------------------------------------
	// debugging
	public static boolean isRunning() {
		return running;
	}
	
	/**
	 * Only an intent whose debugmode extra is true gets a binder; for any other intent, returning
	 * null means the client receives none.
	 */
	public IBinder onBind(Intent intent) {
		if (!intent.getBooleanExtra("debugmode", false)) {
			return null;
		}
		return new GeofenceBackgroundServiceBinder(this);
	}
	
	void queryAgain() {
		runQueryTask();
	}
	
	void dispatchEvents() {
		runDispatchTask();
	}
	
	/**
	 * Copied under the list lock so a concurrent add or remove cannot alter the list mid-copy.
	 */
	String[] getRegionIds() {
		String[] ids;
		
		synchronized (regions) {
			ids = GeofenceUtils.toRequestIds(regions);
		}
		
		return ids;
	}
	// ---------------------------------------------------------------
	
	public GeofenceBackgroundService() {
		regions = Collections.synchronizedList(new ArrayList<GeofenceRegion>());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		AdLog.debug("GeofenceBackgroundService - created");
		locationProvider = new GeofenceLocationHandler(getApplicationContext());
		locationProvider.connect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system restarts a START_STICKY service with a null intent; treating it as a start
		// resumes monitoring.
		if (intent == null) {
			intent = new Intent(ACTION_START);
		}
		if (finishing) {
			AdLog.debug("GeofenceBackgroundService - " + intent.getAction() + " action ignored - "
					+ "isRunning:" + running + ", isFinishing:" + finishing);
		} else {
			if (!running && ACTION_START.equals(intent.getAction())) {
				running = true;
				AdLog.debug("GeofenceBackgroundService - started");
				GeofenceUtils.broadcastAction(getApplicationContext(), 
						"GEOFENCE_SERVICE_ENABLED");
				// First launch clears geofences instead of restoring them; the AddRequestCallback
				// has no add list but sets reschedule, so a query starts once the removal succeeds
				// or fails.
				if (GeofenceSettings.isFirstLaunch(getApplicationContext())) {
					GeofenceUtils.removeAllGeofences(getApplicationContext(),
							new AddRequestCallback(null));
					GeofenceSettings.setFirstLaunch(getApplicationContext(), false);
				} else {
					(new LoadMonitoredRegionsTask(getApplicationContext(), new GeofenceRegionsListener(){
						@Override
						public void onRegionsLoaded(List<GeofenceRegion> regionList) {
							if (regionList == null || regionList.isEmpty()) {
								runQueryTask();
							} else {
								// AddRequestCallback keeps these restored regions from raising
								// START events and queries afterwards, on success or failure.
								GeofenceUtils.addGeofences(getApplicationContext(), 
										GeofenceUtils.toGeofences(regionList), 
										new AddRequestCallback(regionList));
							}
						}
					})).execute();
				}
			}
			// Stop removes geofences only while running; otherwise the service just stops itself.
			// finishing is set before removal so pending callbacks
			// end in finishStop rather than rescheduling.
			if (running && ACTION_STOP.equals(intent.getAction())) {
				finishing = true;
				AdLog.debug("GeofenceBackgroundService - stopped");
				stopMonitoring();
			} else if (!running && ACTION_STOP.equals(intent.getAction())) {
				// stopSelf(startId) stops the service only if no newer start request has arrived
				// since this one.
				stopSelf(startId);
			}
		}
		// NOT_STICKY - Do not recreate the service, 
		// unless there are pending intents to deliver. This is the 
		// safest option to avoid running your service when not 
		// necessary and when your application can simply restart !
		// 
		// START_STICKY - Recreate the service, but do not redeliver 
		// the last intent. Instead, the system calls onStartCommand() 
		// with a null intent, unless there were pending intents to 
		// start the service, in which case, those intents are delivered.
		// This is suitable for media players (or similar services) that 
		// are not executing commands, but running indefinitely and 
		// waiting for a job.
		// 
		// START_REDELIVER_INTENT - Recreate the service and deliver the 
		// last intent delivered to the service. Any pending intents are 
		// delivered in turn. This is suitable for services that are 
		// actively performing a job that should be immediately resumed, 
		// such as downloading a file.
		return START_STICKY;
	}

	/**
	 * The timer is cancelled first so no job reschedules mid-stop; whether the removal succeeds or
	 * fails, the callback ends in finishStop because finishing is set.
	 */
	private void stopMonitoring() {
		cancelTasks();
		GeofenceUtils.removeAllGeofences(getApplicationContext(), 
				new RequestResultCallback());
	}
	
	private void finishStop() {
		runDispatchTask();
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AdLog.debug("GeofenceBackgroundService - destroyed");
		// Cleared here, not in finishStop, so isRunning stays true until the system destroys the
		// service.
		running = false;
		locationProvider.disconnect();
		GeofenceUtils.broadcastAction(
				getApplicationContext(), 
				"GEOFENCE_SERVICE_DISABLED");
	}

	private void cancelTasks() {
		if (timer != null) {
			AdLog.debug("GeofenceBackgroundService - "
					+ "cancel tasks");
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	private void scheduleQueryTask() {
		scheduleTasks(GeofenceSettings.getPeriodForQueryTask(getApplicationContext()));
	}
	
	/**
	 * Holds one delayed query plus sort and dispatch jobs that fire at once and then repeat at
	 * their configured periods. The query does not repeat because runQueryTask cancels this timer
	 * and reschedules when done.
	 */
	private void scheduleTasks(long whenFirstQueryTask) {
		if (finishing) {
			return;
		}
		cancelTasks();
		AdLog.debug("GeofenceBackgroundService - "
				+ "schedule tasks");
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runQueryTask();
			}
		}, whenFirstQueryTask);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runSortTask();
			}
		}, 0, GeofenceSettings.getPeriodForSortTask(getApplicationContext()));
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runDispatchTask();
			}
		}, 0, GeofenceSettings.getPeriodForDispatchEventsTask(getApplicationContext()));
	}
	
	/**
	 * Cancelling first pauses sort and dispatch while the query runs. With no last location it
	 * retries after 15 * 60 * 1000 = 900000 ms; otherwise WaypointsTask success and failure both
	 * reschedule with the configured query period.
	 */
	private void runQueryTask() {
		AdLog.debug("GeofenceBackgroundService - "
				+ "do query task...");
		cancelTasks();
		final Location location = locationProvider.getLastLocation();
		if (location == null) {
			scheduleTasks(15 * 60 * 1000L); // 15 min
		} else {
			(new WaypointsTask(getApplicationContext(), location, new WaypointsCallback(){
				@Override
				public void onSuccess(List<Object> list) {
					scheduleQueryTask();
				}
				@Override
				public void onFailure(Exception exception) {
					scheduleQueryTask();
				}})).execute();
		}
	}
	
	/**
	 * No location, no sort. E.g. 40 loaded regions go straight to updateMonitoredRegions, while
	 * 250 first go to GeofenceRegionsSortTask with limit 100.
	 */
	private void runSortTask() {
		AdLog.debug("GeofenceBackgroundService - "
				+ "do sort task...");
		final Location location = locationProvider.getLastLocation();
		if (location == null) {
			return;
		}
		(new LoadRegionsTask(getApplicationContext(), 
				new GeofenceRegionsListener(){
			@Override
			public void onRegionsLoaded(List<GeofenceRegion> regions) {
				if (regions.size() < SORT_BATCH_SIZE) {
					updateMonitoredRegions(regions);
				} else {
					(new GeofenceRegionsSortTask(regions, location, SORT_BATCH_SIZE, 
							new GeofenceRegionsSortTask.Listener(){
								@Override
								public void onFinished(List<GeofenceRegion> proximity) {
									updateMonitoredRegions(proximity);
								}})).execute();
				}
			}})).execute();
	}
	
	private void runDispatchTask() {
		AdLog.debug("GeofenceBackgroundService - "
				+ "dispatch events...");
		(new PostEventsTask(getApplicationContext())).execute();
	}

	/**
	 * Diffs by contains, that is by equals: monitored {A, B} and wanted {B, C} give remove {A} and
	 * add {C}. A null or empty wanted list removes every geofence instead.
	 */
	private void updateMonitoredRegions(List<GeofenceRegion> closestRegions) {
		if (closestRegions == null || closestRegions.isEmpty()) {
			GeofenceUtils.removeAllGeofences(getApplicationContext(), 
					new RequestResultCallback());
		} else {
			List<GeofenceRegion> addList = new ArrayList<GeofenceRegion>();
			List<GeofenceRegion> removeList = new ArrayList<GeofenceRegion>();
			// One lock spans both loops so the list cannot change between computing adds and
			// removes.
			synchronized(regions) {
				for (GeofenceRegion region : closestRegions) {
					if (!regions.contains(region)) {
						addList.add(region);
					}
				}
				for (GeofenceRegion region : regions) {
					if (!closestRegions.contains(region)) {
						removeList.add(region);
					}
				}
			}
			// removal first; the callback adds the new regions afterwards
			if (!removeList.isEmpty()) {
				GeofenceUtils.removeGeofences(getApplicationContext(), 
						GeofenceUtils.toGeofences(removeList), 
						new RequestResultCallback(removeList, addList));
			} else if (!addList.isEmpty()) {
				GeofenceUtils.addGeofences(getApplicationContext(), 
						GeofenceUtils.toGeofences(addList), 
						new RequestResultCallback(null, addList));
			} else {
				AdLog.debug("GeofenceBackgroundService - "
						+ "0 geofences to add/remove");
			}
		}
	}

	private void syncRegions() {
		(new UpdateMonitoredRegionsInDbTask(getApplicationContext(), getRegionIds())).execute();
	}
	
	/**
	 * Applies one request's outcome to the regions list. A successful REMOVE_LIST reuses this
	 * instance as the callback for its pending adds, so one object may handle two results.
	 * Failures leave the list unchanged.
	 */
	private class RequestResultCallback implements GeofenceRequestCallback {
		protected List<GeofenceRegion> removeList;
		protected List<GeofenceRegion> addList;
		/**
		 * When true, adds raise no START events and every outcome triggers a new query unless a
		 * stop is under way; only AddRequestCallback sets it.
		 */
		protected boolean reschedule = false;
		
		public RequestResultCallback() {
			removeList = null;
			addList = null;
		}
		
		public RequestResultCallback(List<GeofenceRegion> removeList, 
				List<GeofenceRegion> addList) {
			this.removeList = removeList;
			this.addList = addList;
		}
		
		@Override
		public void onRequestDone(GeofenceRequester.RequestType type) {
			String[] removedIds = new String[0];
			switch (type) {
			case REMOVE_ALL: {
				String[] removeList;
				// Ids are taken before the clear so END names every region that was monitored; an
				// already empty list broadcasts nothing.
				synchronized (regions) {
					removeList = GeofenceUtils.toRequestIds(regions);
				}
				AdLog.debug("GeofenceBackgroundService - "
						+ "removed all monitored geofences");
				regions.clear();
				syncRegions();
				if (removeList != null && removeList.length > 0) {
					GeofenceUtils.broadcastEvent(getApplicationContext(), 
							GeofenceEvent.EventType.END, GeofenceEvent.MonitoredType.REGION, 
							removeList, null);
				}
				break;
			}
			case REMOVE_LIST: {
				if (removeList != null) {
					removedIds = GeofenceUtils.toRequestIds(removeList);
				}
				AdLog.debug("GeofenceBackgroundService - "
						+ "removed " + removedIds.length + " geofence(s)");
				regions.removeAll(removeList);
				syncRegions();
				if (removedIds.length > 0) {
					GeofenceUtils.broadcastEvent(getApplicationContext(), 
							GeofenceEvent.EventType.END, GeofenceEvent.MonitoredType.REGION, 
							removedIds, null);
				}
				// Adds follow only a successful removal; if the removal fails, this callback never
				// sends them.
				if (addList != null && !addList.isEmpty()) {
					GeofenceUtils.addGeofences(getApplicationContext(), 
							GeofenceUtils.toGeofences(addList), this);
				}
				break;
			}
			case ADD_LIST: {
				String[] addedIds = new String[0];
				if (addList != null) {
					addedIds = GeofenceUtils.toRequestIds(addList);
				}
				AdLog.debug("GeofenceBackgroundService - "
						+ "added " + addedIds.length + " geofence(s)");				
				regions.addAll(addList);
				syncRegions();
				if (!reschedule && addedIds.length > 0) {
					GeofenceUtils.broadcastEvent(getApplicationContext(), 
							GeofenceEvent.EventType.START, GeofenceEvent.MonitoredType.REGION, 
							addedIds, null);
				}
				break;
			}
			}
			proceedAfterRequest();
		}
		
		@Override
		public void onRequestFailed(GeofenceRequester.RequestType type, Exception exception) {
			switch (type) {
			case REMOVE_ALL: {
				AdLog.debug("GeofenceBackgroundService - "
						+ "failed to remove all monitored geofences", exception);
				break;
			}
			case REMOVE_LIST: {
				AdLog.debug("GeofenceBackgroundService - "
						+ "failed to remove geofence(s)", exception);
				break;
			}
			case ADD_LIST: {
				AdLog.debug("GeofenceBackgroundService - "
						+ "failed to add geofence(s)", exception);
				break;
			}
			}
			proceedAfterRequest();
		}
		
		/**
		 * A stop outranks rescheduling; a plain callback with no stop pending does nothing more.
		 */
		private void proceedAfterRequest() {
			if (finishing) {
				finishStop();
			} else if (reschedule) {
				runQueryTask();
			}
		}
	}
	
	/**
	 * Used at start to restore or clear geofences: results are applied as usual, then a query
	 * follows.
	 */
	private class AddRequestCallback extends RequestResultCallback {
		public AddRequestCallback(List<GeofenceRegion> addList) {
			super();
			this.removeList = null; // ignored !!!
			this.addList = addList;
			this.reschedule = true;
		}
	}
}
