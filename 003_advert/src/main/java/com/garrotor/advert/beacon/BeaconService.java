/*
 * Runs AltBeacon monitoring inside an Android service and reports beacon region entries and exits
 * to BeaconEventHandler. onCreate configures scan timing and the two parsers, and the manager is
 * bound only when addNewMonitoringRegions finds no consumer bound. Regions passed before binding
 * wait in pendingRegions until onBeaconServiceConnect applies them and installs the notifier.
 * enteredRegions tracks regions entered without a matching exit, so that replacing the region set
 * closes dropped regions with an exit report. Callers in the same process reach the instance
 * through LocalBinder, and onDestroy stops monitoring and unbinds.
 */
package com.garrotor.advert.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrotor.advert.adattribution.BeaconEventHandler;
import com.garrotor.advert.adattribution.GeofenceBeacon;
import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class BeaconService extends Service implements BeaconConsumer {
	/**
	 * The starting intent carries a boolean extra telling the beacon service if the app is in the background or not
	 * The beacon service uses it to setup its internal state
	 */
	private static String logTag = BeaconService.class.getSimpleName();
	/**
	 * Periods are in milliseconds: in the foreground a 1000 ms scan is followed by a 5000 ms
	 * pause, a 6000 ms cycle, while the background cycle is 1000 + 15000 = 16000 ms.
	 */
	private static final int backgroundScanPeriod = 1000;
	private static final int foregroundBetweenScanPeriod = 5000;
	private static final int foregroundScanPeriod = 1000;
	private static final int backgroundBetweenScanPeriod = 15000;
	/**
	 * onCreate reads this before any start intent arrives, so the manager begins in foreground
	 * mode until onStartCommand applies the IS_BACKGROUND extra.
	 */
	private boolean inBackground = false;
	//Layout of iBeacon advertisements
	private static final String iBeaconLayout = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
	private static final String altBeaconLayout = "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";
	public static final String IBEACON_NAME = "iBeacon";
	BeaconManager beaconManager;

	/**
	 * Hands same-process clients the service object itself, so they call its synchronized methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public BeaconService getInstamce() {
            return BeaconService.this;
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logDebug(logTag, "BeaconService started!");
		// START_STICKY restarts can deliver a null intent, so the flag is read only when it is
		// present. onCreate has already run by now, so the value is also applied to the manager's
		// mode here.
		if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("IS_BACKGROUND")) {
			inBackground = intent.getExtras().getBoolean("IS_BACKGROUND");
			setBackgroundMode(inBackground);
		}		
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The manager is shared across the application, and this service registers itself on it as
		// a consumer.
		beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
		beaconManager.setBackgroundMode(inBackground);
		beaconManager.setBackgroundScanPeriod(backgroundScanPeriod);
		beaconManager.setBackgroundBetweenScanPeriod(backgroundBetweenScanPeriod);
		beaconManager.setForegroundBetweenScanPeriod(foregroundBetweenScanPeriod);
		beaconManager.setForegroundScanPeriod(foregroundScanPeriod);
		// Both parsers are registered so that advertisements in either layout are decoded into
		// beacons.
		beaconManager.getBeaconParsers().add(new BeaconParser().
			    setBeaconLayout(iBeaconLayout));
		beaconManager.getBeaconParsers().add(new BeaconParser().
				setBeaconLayout(altBeaconLayout));
		Logger.logDebug(logTag, "BeaconService created");
	}

	/**
	 * The isBound check keeps a consumer that is already bound from being bound again.
	 */
	private synchronized void bindBeaconManager() {
		if(beaconManager != null && !beaconManager.isBound(BeaconService.this))
			beaconManager.bind(BeaconService.this);		
	}

	private synchronized void stopMonitoringAndUnbind() {
		// A RemoteException on one region is printed and the loop goes on to stop the rest.
		for(Region r : beaconManager.getMonitoredRegions()) {
			try {
				beaconManager.stopMonitoringBeaconsInRegion(r);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(beaconManager != null && beaconManager.isBound(this))
			beaconManager.unbind(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.logDebug(logTag, "BeaconService unbound");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logDebug(logTag, "BeaconService destroyed");
		//Stop monitoring and unbind to allow beaconManager itself be garbage collected
		stopMonitoringAndUnbind();
		// After this, the null checks in bindBeaconManager, canServiceQuit, getMonitoredRegions
		// and setBackgroundMode treat the service as stopped.
		beaconManager = null;
	}

	/**
	 * Filled by addNewMonitoringRegions while no consumer is bound, and drained once the manager
	 * connects.
	 */
	private final List<Region> pendingRegions = new ArrayList<Region>();
	
	/**
	 * Adds regions queued before binding and starts listening to incoming/outgoing ibeacon visits
	 */
	@Override
	public void onBeaconServiceConnect() {
		Logger.logDebug(logTag, "BEACON SERVICE CONNECTED");
		// A consumer is now bound, so this call takes the branch that starts monitoring rather
		// than queueing again.
		if(!pendingRegions.isEmpty()) {
			addNewMonitoringRegions(pendingRegions);
			pendingRegions.clear();
		}
		if(beaconManager != null)
			beaconManager.setMonitorNotifier(new MonitorNotifier() {
			
			@Override
			public void didExitRegion(Region region) {
				Logger.logDebug(logTag, "Visit Info: Exit: " + region.getId1().toString() + "; " + region.getId1() + "; " + 
						region.getId2() +
						", at: " + new Date());
				BeaconEventHandler.reportExitEvent(getApplicationContext(), region.getId1().toString(), IBEACON_NAME);
				// Keeps enteredRegions limited to regions still occupied, so a later region change
				// does not report a second exit.
				enteredRegions.remove(region);
			}
			
			@Override
			public void didEnterRegion(Region region) {
				Logger.logDebug(logTag, "Visit Info: Enter: " + region.getId1().toString() + "; " + region.getId1() + "; " + 
						region.getId2() +
						", at: " + new Date());
				BeaconEventHandler.reportEnterEvent(getApplicationContext(), region.getId1().toString(), IBEACON_NAME);
				enteredRegions.add(region);
			}
			
			@Override
			public void didDetermineStateForRegion(int state, Region region) {
			}
			});
	}
	
	/**
	 * Regions whose entry was reported and whose exit has not yet been seen.
	 */
	private final List<Region> enteredRegions = new ArrayList<Region>();
	
	/**
	 * Example: entered {A, B}, monitored {A, B}, new list {B, C}. An exit is reported for A only,
	 * A is stopped, C is started and B is left running. An empty list reports exits for all
	 * entered regions and stops every monitored one.
	 */
	public synchronized void addNewMonitoringRegions(List<Region> regions) {
		//Closing current exits to keep account
		if(!enteredRegions.isEmpty()) {
			for(Region r : enteredRegions) {
				if(!regions.contains(r)) {
					Logger.logDebug(logTag, "Visit Info: Exit: " + r.getId1().toString() + "; " + r.getId1() + "; " + 
							r.getId2() +
							", at: " + new Date());
					BeaconEventHandler.reportExitEvent(getApplicationContext(), r.getId1().toString(), IBEACON_NAME);
				}
			}
			// All entries are cleared, including regions kept in the new list, so these regions
			// count as entered again only after a fresh enter callback.
			enteredRegions.clear();
		}
				
		// Without a bound consumer the regions cannot be monitored yet, so they are queued and
		// applied in onBeaconServiceConnect.
		if(!beaconManager.isAnyConsumerBound()) {
			pendingRegions.addAll(regions);	
			bindBeaconManager();
		} else {
			Logger.logDebug(logTag, "Adding regions to monitor");
			//stop monitoring all regions which are not contained within passed regions list
			for(Region r : beaconManager.getMonitoredRegions()) {
				if(!regions.contains(r)) {
					try {
						beaconManager.stopMonitoringBeaconsInRegion(r);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			
			for(Region r : regions) {
				if(!beaconManager.getMonitoredRegions().contains(r)) {
					try {
						beaconManager.startMonitoringBeaconsInRegion(r);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Elements that are not GeofenceBeacon are skipped. Each beacon becomes a Region keyed by its
	 * id, with major and minor passed as decimal strings, e.g. major 7 becomes "7". A null list
	 * yields an empty list.
	 */
	public static List<Region> convertFromObjects(List<Object> list) {
		if(list == null) {
			Logger.logDebug(logTag, "Null passed for conversion");
			return new ArrayList<Region>();
		}
		
		List<Region> regions = new ArrayList<Region>();
		for(Object obj : list) {
			if(obj instanceof GeofenceBeacon) {
				GeofenceBeacon beacon = (GeofenceBeacon)obj;
				regions.add(new Region(beacon.getId(), Identifier.parse(beacon.getGuid()), Identifier.parse(String.valueOf(beacon.getMajorNumber())), Identifier.parse(String.valueOf(beacon.getMinorNumber()))));
			}
		}
		return regions;
	}

	/**
	 * Same mapping as convertFromObjects, but for a typed list, so no element is filtered out.
	 */
	public static List<Region> convert(List<GeofenceBeacon> list) {
		if(list == null) {
			Logger.logDebug(logTag, "Null passed for conversion");
			return new ArrayList<Region>();
		}
		
		List<Region> regions = new ArrayList<Region>();
		for(GeofenceBeacon beacon : list) {
			regions.add(new Region(beacon.getId(), Identifier.parse(beacon.getGuid()), Identifier.parse(String.valueOf(beacon.getMajorNumber())), Identifier.parse(String.valueOf(beacon.getMinorNumber()))));
		}
		return regions;
	}
	
	/**
	 * Returns false only while the manager is bound to this service and still monitors at least
	 * one region, and true otherwise, including after onDestroy.
	 */
	public synchronized boolean canServiceQuit() {
		if(beaconManager != null && beaconManager.isBound(this)) {
    		if(beaconManager.isBound(this) && beaconManager.getMonitoredRegions().isEmpty()) {
    			return true;
    		} else {
    			return false;
    		}
    	} else {
    		return true;
    	}
	}

	/**
	 * One binder is created per service and returned to every client.
	 */
	IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {		
		Logger.logDebug(logTag, "BeaconService bound");
		return binder; 
	}

	/**
	 * A fresh copy is returned, so callers can iterate or change it without touching the manager's
	 * set.
	 */
	public synchronized List<Region> getMonitoredRegions() {
		if(beaconManager != null)
			return new ArrayList<Region>(beaconManager.getMonitoredRegions());
		
		return new ArrayList<Region>();
	}

	/**
	 * Does nothing once onDestroy has set the manager to null.
	 */
	public void setBackgroundMode(boolean isInBackground) {
		if(beaconManager != null) {
			beaconManager.setBackgroundMode(isInBackground);
			Logger.logDebug("BEACON SERVICE BACKGROUND: " + String.valueOf(isInBackground));
		}
	}
}
