/*
 * Runs a bound Android service that scans for BLE advertisements in low-latency mode, decodes
 * iBeacon frames above an RSSI floor, and broadcasts beacon sightings and presence events to this
 * app's own components. setData must be called before scanning, because the scan callback walks
 * the beacon list and passes each frame to the Triggering object. Each trigger Triggering returns
 * is checked against the current zone, sub-zone and badge, and any implied exits or entries are
 * broadcast before it. A polling thread broadcasts a site exit once no configured beacon has been
 * seen within the timeout.
 */
package com.aldenor.blesdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.BleScan.ACTION;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanBadgage;
import com.aldenor.blesdk.model.scan.ScanPortail;
import com.aldenor.blesdk.model.scan.ScanSousZone;
import com.aldenor.blesdk.triggering.Triggering;

import java.util.HashMap;
import java.util.List;

public class BleScanService extends Service  {

	/**
	 * Default is one hour in milliseconds; isBleScannedRecently compares against it and
	 * setTimeoutBleScannedRecently replaces it.
	 */
	private int timeout_last_ble_scanned = 1000 * 60 * 60;

	private final int PERIOD_CHECK_TIMEOUT_LAST_BLE_SCANNED = 1000 * 10;

	/**
	 * The RSSI must be strictly greater than -90 dBm, so a reading of exactly -90 is dropped
	 * before any parsing.
	 */
	private final int MIN_RSSI_THRESOLD_FOR_PROCESS = -90;

	private String TAG = "BleScanService";
	private final IBinder binder = new ServiceBinder();

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;

	private Triggering triggering;

	/**
	 * Static, so it is shared by every instance; setData restores this starting value and clears
	 * the sub-zone.
	 */
	public static String currentZone = "OR1";
	public static String currentSousZone = null;
	private String currentBadge = null;

	private BleScanServiceCallBack callBack;

	/**
	 * Updated only when a scan matches a configured beacon; zero means none seen yet, which
	 * isBleScannedRecently treats as not recent.
	 */
	private long lastTimeBleInConfScanned = 0;

	private List<Zone> zones;
	private List<Beacon> beacons;

	/**
	 * Makes SITE_ENTER and SITE_EXIT fire once per transition: set by the scan callback, cleared
	 * by the polling thread.
	 */
	private volatile boolean isInSite = false;

	private volatile boolean isThreadTimeoutBleScannedRunning = true;

	public class ServiceBinder extends Binder {
		public BleScanService getService() {
			return BleScanService.this;
		}
	}

	/**
	 * Builds a new Triggering on every call, so trigger state held by the previous one is dropped;
	 * the three maps are handed straight to it.
	 */
	public void setData(final List<Zone> zones, final List<Beacon> beacons, HashMap<String, ScanBadgage> mappingBeaconBadgage, HashMap<String, ScanPortail> mappingBeaconPortails,
			HashMap<String, ScanSousZone> mappingBeaconSousZones) {

		BleScanService.currentZone = "OR1";
		BleScanService.currentSousZone = null;

		this.zones = zones;
		this.beacons = beacons;


		this.triggering = new Triggering(this,zones, mappingBeaconBadgage, mappingBeaconPortails, mappingBeaconSousZones);

	}

	public boolean isBleScannedRecently() {

		// With the default timeout of 3600000 ms and a last sighting 600000 ms ago, 600000 <
		// 3600000 gives true.
		if (lastTimeBleInConfScanned != 0 && (System.currentTimeMillis()
				- lastTimeBleInConfScanned) < timeout_last_ble_scanned) {
			return true;
		}
		return false;
	}

	public void setTimeoutBleScannedRecently(final int timeout){
		timeout_last_ble_scanned = timeout;
	}

	/**
	 * Each failed check reports through onErrorStartScan and returns false before the scan or the
	 * polling thread starts.
	 */
	public boolean startScan(BleScanServiceCallBack callBack) {

		this.callBack = callBack;

		// Get a reference to BluetoothAdapter through BluetoothManager.


		if (mBluetoothManager == null) {
			// The manager is cached across calls, but the adapter is fetched again each time.
			mBluetoothManager = (BluetoothManager) getSystemService(
					Context.BLUETOOTH_SERVICE);

			if (mBluetoothManager == null) {
				String error = "Unable to initialize BluetoothManager.";
				callBack.onErrorStartScan(error);
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			String error = "Unable to obtain a BluetoothAdapter.";
			callBack.onErrorStartScan(error);
			return false;
		}

		// Bluetooth must be enabled on the device; otherwise report the error.
		if (!mBluetoothAdapter.isEnabled()) {
			String error = "Bluetooth device is disabled.";
			callBack.onErrorStartScan(error);
			return false;
		}

		Log.i(TAG, "Start Scan Bluetooth LE...");

		ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.build();

		// A null filter list delivers every advertisement; all filtering happens in the callback.
		mBluetoothAdapter.getBluetoothLeScanner().startScan(null,settings,mLeScanCallback);
		callBack.onSuccessStartScan();


		// Each successful call starts another polling thread; all of them read the same running
		// flag, so onDestroy ends each after its current sleep.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isThreadTimeoutBleScannedRunning) {
					if (!isBleScannedRecently()) {
						if (isInSite) {
							isInSite = false;

							Intent triggerIntent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
							triggerIntent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.SITE_EXIT.toString());
							sendAppBroadcast(triggerIntent);
							Log.d(TAG, "trigger action = " + BleScan.ACTION.SITE_EXIT.toString());
						}
					}
					try {
						// A 10 s period means site exit is reported up to 10 s after the timeout
						// expires.
						Thread.sleep(PERIOD_CHECK_TIMEOUT_LAST_BLE_SCANNED);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		return true;
	}



	private ScanCallback mLeScanCallback = new ScanCallback() {

		@Override
		public void onScanResult(final int callbackType, final ScanResult result) {

			String key = null;

			final int rssi = result.getRssi();

			int startByte = 2;

			String uuid = null;
			int major = -1;
			int minor = -1;

			String address = null;

			if(rssi > MIN_RSSI_THRESOLD_FOR_PROCESS){

				address = result.getDevice().getAddress();
				Log.d(TAG, "address = " + address + " / rssi = " + rssi);

				boolean patternFound = false;
				byte[] bytes = result.getScanRecord().getBytes();

				// Tries offsets 2 to 5 for the iBeacon marker 0x02 0x15 at startByte+2 and
				// startByte+3; with startByte 2 that means bytes[4] and bytes[5].
				while (startByte <= 5) {
					if ((( bytes[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
							(bytes[startByte + 3] & 0xff) == 0x15)) { //Identifies correct data length
						patternFound = true;
						break;
					}
					startByte++;
				}

				if (patternFound) {
					//Convert to hex String
					byte[] uuidBytes = new byte[16];
					// The 16-byte UUID follows the marker, starting at startByte+4; major and
					// minor are the next two big-endian pairs.
					System.arraycopy( bytes, startByte + 4, uuidBytes, 0, 16);
					// The 32 hex digits are split 8-4-4-4-12 to form the usual hyphenated UUID
					// text.
					String hexString = bytesToHex(uuidBytes);

					//Here is your UUID
					uuid =  hexString.substring(0, 8) + "-" +
							hexString.substring(8, 12) + "-" +
							hexString.substring(12, 16) + "-" +
							hexString.substring(16, 20) + "-" +
							hexString.substring(20, 32);

					//Here is your Major value
					major = (bytes[startByte + 20] & 0xff) * 0x100 + (bytes[startByte + 21] & 0xff);

					//Here is your Minor value
					minor = (bytes[startByte + 22] & 0xff) * 0x100 + (bytes[startByte + 23] & 0xff);


					// No break, so if several configured beacons match, the id of the last one
					// wins; equalsIgnoreCase lets configured UUIDs in any case match the
					// upper-case hex.
					for (Beacon b : beacons) {
						if (b.getMajor() == major && b.getMinor() == minor
								&& b.getUuid().equalsIgnoreCase(uuid)) {
							key = b.getId();
							lastTimeBleInConfScanned = System.currentTimeMillis();
						}
					}

					// Unknown beacons get a key like uuid-major-minor, for example major bytes
					// 0x01 0x2C give 1*256+44 = 300.
					if (key == null) {
						key = uuid + "-" + major + "-" + minor;
					}

					//check if first scan since leaving the site
					if (!isInSite) {
						isInSite = true;

						Intent triggerIntent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
						triggerIntent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.SITE_ENTER.toString());
						sendAppBroadcast(triggerIntent);
						Log.d(TAG, "trigger action = " + BleScan.ACTION.SITE_ENTER.toString());
					}

					// Sent for every decoded iBeacon, configured or not; the debug text shows
					// milliseconds since the last configured sighting.
					Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
					intent.putExtra(BleScan.INTENT_EXTRA_BEACON_ID, key);
					intent.putExtra(BleScan.INTENT_EXTRA_BEACON_UUID, uuid);
					intent.putExtra(BleScan.INTENT_EXTRA_BEACON_RSSI, rssi);
					intent.putExtra(BleScan.INTENT_EXTRA_BEACON_MAJOR, major);
					intent.putExtra(BleScan.INTENT_EXTRA_BEACON_MINOR, minor);
					intent.putExtra(BleScan.INTENT_EXTRA_BEACON_ADDRESS, address);
					intent.putExtra(BleScan.INTENT_EXTRA_DEBUG_MESSAGE,
							key + " | " + rssi + " | " + (System.currentTimeMillis() - lastTimeBleInConfScanned) + " ms");
					sendAppBroadcast(intent);

					Triggering.Trigger trigg = triggering.processBeacon(key,
							rssi,result.getScanRecord().getBytes());

					checkAndSendTrigger(trigg);
				}

			}
		}
	};

	/**
	 * First drops redundant triggers: a debadge only for the current badge, a sub-area entry only
	 * if not already there, a sub-area exit only for the current one, an area change only to a new
	 * area. Sent triggers are preceded by the exits and entries they imply, then update the state
	 * fields.
	 */
	private void checkAndSendTrigger(final Triggering.Trigger trigger) {

		if (trigger != null && trigger.id != null
				&& trigger.action != null) {

			boolean isToSend = true;

			if (trigger.action.equals(ACTION.DEBADGING_DEVICE.toString())) {
				if (currentBadge == null) {
					isToSend = false;
				} else {
					if (!currentBadge.equals(trigger.id)) {
						isToSend = false;
					}
				}
			}

			if (trigger.action.equals(ACTION.ENTERING_SUBAREA.toString())) {
				if (trigger.id.equals(currentSousZone)) {
					isToSend = false;
				}
			}

			if (trigger.action.equals(ACTION.LEAVING_SUBAREA.toString())) {
				if (currentSousZone == null) {
					isToSend = false;
				} else {
					if (!currentSousZone.equals(trigger.id)) {
						isToSend = false;
					}
				}
			}

			if (trigger.action.equals(ACTION.AREA_CHANGE.toString())) {
				if (trigger.id.equals(currentZone)) {
					isToSend = false;
				}
			}

			if (isToSend) {

				// process info
				if (trigger.action
						.equals(ACTION.BADGING_DEVICE.toString())) {

					if (currentBadge != null
							&& !currentBadge.equals(trigger.id)) {
						triggerOutCurrentBadge();
						currentBadge = null;
					}

					// A badge zone with a parent is treated as a sub-zone of that parent:
					// AREA_CHANGE for the parent and ENTERING_SUBAREA for the zone are sent first
					// when they differ from the current ones.
					Zone z = getZone(trigger.id);
					if (z != null && z.getIdParent() != null) {
						if (z.getIdParent() != null && !z.getIdParent().equals(currentZone)) {
							currentZone = z.getIdParent();
							triggerInCurrentZone();
						}
						if (!z.getId().equals(currentSousZone)) {
							currentSousZone = z.getId();
							triggerInCurrentSousZone();
						}
					} else if(z != null && z.getIdParent() == null){
						if(!z.getId().equals(currentZone)) {
							currentZone = z.getId();
							triggerInCurrentZone();
						}
					}
				}

				if (trigger.action.equals(ACTION.ENTERING_SUBAREA.toString())) {

					if (currentBadge != null) {
						triggerOutCurrentBadge();
						currentBadge = null;
					}

					if (currentSousZone != null) {
						triggerOutCurrentSousZone();
						currentSousZone = null;
					}

					// Entering a sub-area whose parent is not the current zone also announces the
					// parent as the new area.
					Zone z = getZone(trigger.id);
					if (z != null && z.getIdParent() != null
							&& !z.getIdParent().equals(currentZone)) {
						currentZone = z.getIdParent();
						triggerInCurrentZone();
					}
				}

				if (trigger.action.equals(ACTION.LEAVING_SUBAREA.toString())) {

					if (currentBadge != null) {
						triggerOutCurrentBadge();
						currentBadge = null;
					}
				}

				if (trigger.action.equals(ACTION.AREA_CHANGE.toString())) {
					if (currentBadge != null) {
						triggerOutCurrentBadge();
						currentBadge = null;
					}
					if (currentSousZone != null) {
						triggerOutCurrentSousZone();
						currentSousZone = null;
					}
				}

				// Trigger history is cleared after every sent trigger, and each helper below
				// clears it too.
				triggering.clearAllTriggered();

				Intent triggerIntent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
				triggerIntent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, trigger.action);
				triggerIntent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, trigger.id);
				sendAppBroadcast(triggerIntent);
				Log.d(TAG, "ACTION : " + trigger.action
						+ " / ID : " + trigger.id);

				// State fields change only after the broadcast, so the exit helpers called above
				// still send the old ids.
				if (trigger.action.equals(ACTION.AREA_CHANGE.toString())) {
					currentZone = trigger.id;
					currentSousZone = null;
					currentBadge = null;
				}
				if (trigger.action.equals(ACTION.ENTERING_SUBAREA.toString())) {
					currentSousZone = trigger.id;
					currentBadge = null;
				}
				if (trigger.action.equals(ACTION.LEAVING_SUBAREA.toString())) {
					currentSousZone = null;
					currentBadge = null;
				}
				if (trigger.action.equals(ACTION.BADGING_DEVICE.toString())) {
					currentBadge = trigger.id;
				}
				if (trigger.action.equals(ACTION.DEBADGING_DEVICE.toString())) {
					currentBadge = null;
				}
			}
		}
	}

	/**
	 * Reads currentZone when called, so callers set the field first; the Out helpers are called
	 * before their field is cleared.
	 */
	private void triggerInCurrentZone() {
		Intent triggerIntent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
		triggerIntent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, ACTION.AREA_CHANGE.toString());
		triggerIntent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, currentZone);
		sendAppBroadcast(triggerIntent);
		triggering.clearAllTriggered();
		Log.d(TAG, "ACTION : " + ACTION.AREA_CHANGE.toString()
				+ " / ID : " + currentZone);
	}

	private void triggerInCurrentSousZone() {
		Intent triggerIntent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
		triggerIntent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, ACTION.ENTERING_SUBAREA.toString());
		triggerIntent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, currentSousZone);
		sendAppBroadcast(triggerIntent);
		triggering.clearAllTriggered();
		Log.d(TAG, "ACTION : " + ACTION.ENTERING_SUBAREA.toString()
				+ " / ID : " + currentSousZone);
	}

	private void triggerOutCurrentSousZone() {
		Intent triggerIntent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
		triggerIntent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, ACTION.LEAVING_SUBAREA.toString());
		triggerIntent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, currentSousZone);
		sendAppBroadcast(triggerIntent);
		triggering.clearAllTriggered();
		Log.d(TAG, "ACTION : " + ACTION.LEAVING_SUBAREA.toString()
				+ " / ID : " + currentSousZone);
	}

	private void triggerOutCurrentBadge() {
		Intent triggerIntent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
		triggerIntent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, ACTION.DEBADGING_DEVICE.toString());
		triggerIntent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, currentBadge);
		sendAppBroadcast(triggerIntent);
		triggering.clearAllTriggered();
		Log.d(TAG, "ACTION : " + ACTION.DEBADGING_DEVICE.toString()
				+ " / ID : " + currentBadge);
	}

	private void sendAppBroadcast(final Intent intent) {
		// Restricting the intent to this package keeps other apps from receiving it.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Linear search by id returning null when absent; zones must already be set by setData.
	 */
	private Zone getZone(String id) {
		for (Zone z : zones) {
			if (z.getId().equals(id)) {
				return z;
			}
		}
		return null;
	}

	//=======================================
	// lifecycle methods
	//=======================================


	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate BleScanService");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy BleScanService");

		// Polling threads see this on their next loop check, after the current sleep.
		isThreadTimeoutBleScannedRunning = false;

		// The LE scanner can be null when Bluetooth is off, so it is checked before stopping.
		if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
			mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
		}

		if (callBack != null) {
			callBack.onScanServiceDestroyed();
		}
	}

	static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two upper-case hex digits, high nibble first, so 0x3A gives "3A".
	 */
	private static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];

		for (int j = 0; j < bytes.length; j++) {

			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

}
