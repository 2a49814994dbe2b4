/*
 * Controls BeaconService from the app side, starting, binding and stopping it as regions arrive
 * and Bluetooth changes state. The constructor checks context and permissions, then registers a
 * BluetoothStateHandler whose callbacks save the service's regions into pendingRegions when
 * Bluetooth goes off and restore them when it comes back. addNewMonitoringRegions sends regions
 * straight to a connected service, or queues them in pendingServiceRegions and starts the service,
 * and serviceConnection hands that queue over once binding completes. serviceRunning and
 * beaconService are set by the connection callbacks and cleared by stopBeacon or a lost
 * connection.
 */
package com.garrotor.advert.beacon;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garrotor.advert.adattribution.BeaconEventHandler;
import com.garrotor.advert.adattribution.BluetoothStateHandler;
import com.garrotor.advert.gimbal.BluetoothUtils;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Region;

public class BeaconWrapper {

	/**
	 * Regions saved from the service when Bluetooth turned off, restored when it turns on.
	 */
	private final List<Region> pendingRegions = new ArrayList<Region>();
	private BluetoothStateHandler bluetoothStateHandler;
	private boolean serviceRunning = false;
	private boolean serviceBound = false;
	private BeaconService beaconService = null;

	private boolean inBackground;
	/**
	 * Regions waiting for the service connection, handed over in onServiceConnected.
	 */
	private final List<Region> pendingServiceRegions = new ArrayList<Region>();
	private static final String IBEACON_TYPE = "iBeacon";

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing both fields makes the next addNewMonitoringRegions call queue its regions
			// and start the service again.
			serviceRunning = false;
			beaconService = null;
			Logger.logDebug("Beacon service disconnected!");
		}

		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			serviceRunning = true;

			// The cast holds because BeaconService returns its LocalBinder and is bound within the
			// same process.
			BeaconService.LocalBinder beaconServiceBinder = (BeaconService.LocalBinder) binder;
			beaconService = beaconServiceBinder.getInstamce();
			//Hand the regions queued before the service was bound over to the service, then clear the queue
			if(!pendingServiceRegions.isEmpty()) {
				beaconService.addNewMonitoringRegions(pendingServiceRegions);
				pendingServiceRegions.clear();
				Logger.logDebug("Beacon service connected!");
			}
		}
	};

	public BeaconWrapper(final Context appContext, boolean isInBackground) {
		// Returning early leaves bluetoothStateHandler null, which is why destroy checks it before
		// unregistering.
		if (appContext == null) {
			Logger.logWarning("Passed context was null");
			return;
		}

		if(!checkPermissions(appContext)) {
			return;
		}

		bluetoothStateHandler = new BluetoothStateHandler(appContext, IBEACON_TYPE) {

			@Override
			public void onBluetoothOn() {
				// With Bluetooth now on, this call queues the saved regions and starts the
				// service, and they reach it on connect.
				if(!isServiceRunnig()) {
					addNewMonitoringRegions(appContext, pendingRegions);
					pendingRegions.clear();
				}
			}

			@Override
			public void onBluetoothOff() {
				//Stop beacon service if bluetooth is closed
				if(beaconService != null) {
					//Keep currently monitored regions for when bluetooth is back on
					pendingRegions.addAll(beaconService.getMonitoredRegions());
					//Remove all regions from the service
					beaconService.addNewMonitoringRegions(new ArrayList<Region>());
					//If beacon service got all regions removed, it may quit, check that and stop if needed
					if(beaconService.canServiceQuit()) {
						stopBeacon(appContext);
					}
				}
			}
		};

		this.inBackground = isInBackground;

		boolean bluetoothOn = BluetoothUtils.isBluetoothOn();

		if(!bluetoothStateHandler.isBluetoothReceiverRegistered())
			bluetoothStateHandler.registerBluetoothReceiver();
		// The constructor never starts the service, which waits for the first region list passed
		// while Bluetooth is on.
		if(!bluetoothOn) {
			BluetoothStateHandler.reportBluetoothTurnedOff(appContext, IBEACON_TYPE);
			Logger.logDebug("Cannot start beacon, bluetooth is disabled");
		}
	}

	/**
	 * The extra is read by onStartCommand to set scan mode. Starting as well as binding keeps the
	 * service alive until stopService, not only while bound.
	 */
	private synchronized void startBeaconService(Context appContext) {
		BeaconEventHandler.reportStartEvent(appContext);
		Intent intent = new Intent(appContext, BeaconService.class);
		intent.putExtra("IS_BACKGROUND", inBackground);
		appContext.startService(intent);
		bindBeaconService(appContext);
	}

	private synchronized void bindBeaconService(Context appContext) {
		// Records whether bindService succeeded, so stopBeacon unbinds only an existing binding.
		serviceBound = appContext.bindService(new Intent(appContext, BeaconService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	//Stops the beacon service
	public synchronized void stopBeacon(Context appContext) {
		// State is cleared first so no later call forwards regions to a service being stopped.
		// Because the service is both started and bound, it needs both the unbind and stopService.
		BeaconEventHandler.reportEndEvent(appContext);
		serviceRunning = false;
		beaconService = null;
		if(serviceBound) {
			appContext.unbindService(serviceConnection);
			serviceBound = false;
		}
		appContext.stopService(new Intent(appContext, BeaconService.class));
	}

	/**
	 * If Bluetooth is on and the service is connected, regions go straight to it. Otherwise they
	 * are queued and the service is started. If Bluetooth is off, the list only replaces the
	 * queue.
	 */
	public void addNewMonitoringRegions(Context app, List<Region> regions) {
		if(BluetoothUtils.isBluetoothOn()) {
			if(serviceRunning && beaconService != null) {
				beaconService.addNewMonitoringRegions(regions);
			} else {
				pendingServiceRegions.addAll(regions);
				startBeaconService(app);
			}
		} else {
			//Bluetooth is off, keep cached list while waiting for the bluetooth
			pendingServiceRegions.clear();
			pendingServiceRegions.addAll(regions);
			// Trace with Bluetooth off: regions {A} replace the queue and pendingRegions is
			// emptied. When Bluetooth turns on, onBluetoothOn passes the empty pendingRegions,
			// which starts the service, and {A} is handed over on connect.
			pendingRegions.clear();
		}
	}

	public synchronized void destroy(Context appContext) {
		if(bluetoothStateHandler != null && bluetoothStateHandler.isBluetoothReceiverRegistered())
			bluetoothStateHandler.unregisterBluetoothReciver(); 
		stopBeacon(appContext);
	}

	/**
	 * Logs a separate warning for each missing group and returns true only when both groups are
	 * granted.
	 */
	private boolean checkPermissions(Context context) {
		boolean bluetoothOk = hasBluetoothPermissions(context);
		if (!bluetoothOk) {
			Logger.logWarning("!!!! Please add android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN permissions to your AndroidManifest.xml if you want to use beacon monitoring !!!!");
		}

		boolean wakeLockOk = hasWakeLockPermission(context);
		if (!wakeLockOk) {
			Logger.logWarning("!!!! Please add android.permission.WAKE_LOCK permission to your AndroidManifest.xml if you want to use beacon monitoring !!!!");
		}

		return (bluetoothOk & wakeLockOk);
	}	

	private static synchronized boolean hasAllPermissions(Context context) {
		return hasBluetoothPermissions(context) && hasWakeLockPermission(context);
	}

	private static synchronized boolean hasBluetoothPermissions(Context context) {
		return Utils.checkPermission(context, Manifest.permission.BLUETOOTH) && Utils.checkPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
	}

	private static synchronized boolean hasWakeLockPermission(Context context) {
		return Utils.checkPermission(context, Manifest.permission.WAKE_LOCK);
	}

	public synchronized boolean isServiceRunnig() {	
		return serviceRunning;
	}

	/**
	 * Unlike BeaconService.canServiceQuit, this returns false when no service is connected.
	 */
	public synchronized boolean canServiceQuit() {
		if(serviceRunning && beaconService != null) {
			return beaconService.canServiceQuit();
    	}
		return false;
	}

	/**
	 * The stored flag goes into the next start intent, and a connected service gets it right away.
	 */
	public void setAppInBackground(boolean appInBackground) {
		this.inBackground = appInBackground;
		if(beaconService != null && isServiceRunnig())
			beaconService.setBackgroundMode(appInBackground);
	}
}
