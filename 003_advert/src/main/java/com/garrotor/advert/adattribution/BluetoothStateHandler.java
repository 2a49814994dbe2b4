/*
 * Turns adapter state broadcasts into calls to subclass hooks. The receiver records STATE_ON or
 * STATE_OFF in bluetoothOn and schedules a check for 2000 ms later. The check compares that value
 * with the last reported state and, only on a difference, shows a diagnostic notification tagged
 * with source, then calls onBluetoothOn or onBluetoothOff. Broadcasts arrive only between
 * registerBluetoothReceiver and unregisterBluetoothReciver.
 */
package com.garrotor.advert.adattribution;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrotor.advert.VerveHandler;
import com.garrotor.advert.gimbal.BluetoothUtils;
import com.garrotor.advert.internal.Logger;

public abstract class BluetoothStateHandler {
	/**
	 * Read once at construction, so bluetoothOn and lastKnownState start equal and nothing is
	 * reported until a broadcast changes the state.
	 */
	private boolean bluetoothOn = BluetoothUtils.isBluetoothOn();
	
	private static final int REPEAT_DELAY_MS = 2000;
	private boolean receiverRegistered = false;
	/**
	 * The state last reported to the subclass; only checkStateChange updates it.
	 */
	private boolean lastKnownState = bluetoothOn;
	private String source = "";
	
	public abstract void onBluetoothOn();	
	public abstract void onBluetoothOff();

	private Context context;
	
	public BluetoothStateHandler(Context context, String source) {
		this.context = context;
		this.source = source;
	}

	public void registerBluetoothReceiver() {
		// Register for bluetooth state changes
		IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(stateReceiver, stateFilter);
		receiverRegistered = true;
	}
	
	public void unregisterBluetoothReciver() {
		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered, so callers can check isBluetoothReceiverRegistered first.
		context.unregisterReceiver(stateReceiver);
		receiverRegistered = false;		
	}
	
	public boolean isBluetoothReceiverRegistered() {
		return receiverRegistered;
	}
	
	private VerveHandler debounceHandler = new VerveHandler() {
		public void execute() {
			checkStateChange(context);
		}
	};

	private void scheduleStateCheck() {
		// delay the check so that repeated state callbacks fire a single event
		debounceHandler.stopRepeat();
		debounceHandler.single(REPEAT_DELAY_MS);
	}
	
	private void checkStateChange(Context context) {
		// Example: off, then on, then off again before the delay ends leaves bluetoothOn false,
		// equal to lastKnownState, so no callback fires.
		if (lastKnownState != bluetoothOn) {
			if (bluetoothOn) {

				reportBluetoothTurnedOn(context, source);
				onBluetoothOn();
				
			} else {
				reportBluetoothTurnedOff(context, source);

				onBluetoothOff();
			}

			lastKnownState = bluetoothOn;
		}
	}	
	
	// Bluetooth state receiver
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches no case; the turning states only
                // log.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                	
                case BluetoothAdapter.STATE_OFF:
                	Logger.logDebug("BluetoothReceiver: STATE_OFF");
                	bluetoothOn = false;
                	scheduleStateCheck();
                    break;

				case BluetoothAdapter.STATE_TURNING_OFF:
                	Logger.logDebug("BluetoothReceiver: STATE_TURNING_OFF");
					break;
					
				case BluetoothAdapter.STATE_ON:
                	Logger.logDebug("BluetoothReceiver: STATE_ON");
					bluetoothOn = true;
					scheduleStateCheck();
					break;
					
				case BluetoothAdapter.STATE_TURNING_ON:
                	Logger.logDebug("BluetoothReceiver: STATE_TURNING_ON");
					break;
                }
            }
        }
    };	
	
	public static void reportBluetoothTurnedOff(Context context, String source) {
		SupportServiceUtils.showDiagnosticNotification(context, source + " Bluetooth turned off");
	}
	
	public static void reportBluetoothTurnedOn(Context context, String source) {
		SupportServiceUtils.showDiagnosticNotification(context, source + " Bluetooth turned on");
	}
}
