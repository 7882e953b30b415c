/*
 * Runs an Android bound service that scans for Bluetooth LE devices, keeps the devices it finds in
 * a list, connects to one by its list index, and reports every step to the app as broadcast
 * intents. A connection goes through connectGatt, onConnectionStateChange and discoverServices to
 * onServicesDiscovered. That callback chooses the write type for the FFF2 characteristic, queues a
 * firmware revision read and the FFF1 read or notify setup, and starts a check timer. Reads and
 * descriptor writes wait in a per-gatt queue and go out one at a time as their answers arrive,
 * while FFF2 writes go straight to the stack. The callbacks and the public calls share
 * listBTDevice, m_requests, m_connectCounts and m_curAddress, and initialize must return true
 * before scanning or connecting.
 */
package com.pelsanix.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothLeService extends Service
{
	private final static String TAG = BluetoothLeService.class.getName();

	private BluetoothManager mBluetoothManager;
	/**
	 * Stays null until initialize succeeds. Most methods return early while it is null, but
	 * startScanBleDevice and stopScanBleDevice use it directly, so initialize must have returned
	 * true first.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * One value for the whole service, replaced by whichever device last returned a non-empty
	 * firmware revision. It stays empty until one arrives.
	 */
	private String m_strVersion = "";

	/**
	 * Delay in milliseconds between services being discovered and checkEvent running.
	 */
	private final static int CHECK_TIMER		= 6000;
	public final static String ACTION_GATT_CONNECTED_FAIL = "com.pelsanix.bluetooth.le.ACTION_GATT_CONNECTED_FAIL";
	public final static String ACTION_GATT_CONNECTED = "com.pelsanix.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.pelsanix.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.pelsanix.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.pelsanix.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String ACTION_SCAN_DEV_INFO = "com.pelsanix.bluetooth.le.ACTION_SCAN_DEV_INFO";
	public final static String ACTION_SCAN_DEV_TIMER = "com.pelsanix.bluetooth.le.ACTION_SCAN_DEV_TIMER";
	public final static String READ_DATA = "com.pelsanix.bluetooth.le.READ_DATA";
	public final static String WRITE_DATA = "com.pelsanix.bluetooth.le.WRITE_DATA";
	public final static String AUTO_CONNECT = "AUTO_CONNECT";
	public final static String GET_VERSION = "GET_VERSION";
	public final static String GET_ACK = "GET_ACK";
	/**
	 * Key for the device address, which every broadcast here carries except the scan countdown.
	 */
	public final static String ADDRESS_DATA = "ADDRESS_DATA";
	public final static String DEV_NAME_DATA = "DEV_NAME_DATA";
	public final static String SCAN_COUNT = "SCAN_COUNT";
	public final static String NEXT_RECONNECT = "NEXT_RECONNECT";

	public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
	public final static UUID UUID_FFF0_CHARACTERISTIC = UUID.fromString(SampleGattAttributes.FFF0_CHARACTERISTIC);
	public final static UUID UUID_FFF1_CHARACTERISTIC = UUID.fromString(SampleGattAttributes.FFF1_CHARACTERISTIC);
	public final static UUID UUID_FFF2_CHARACTERISTIC = UUID.fromString(SampleGattAttributes.FFF2_CHARACTERISTIC);
	public final static UUID UUID_DEVICE_INFORMATION_SERVICE_CHARACTERISTIC = UUID.fromString(SampleGattAttributes.DEVICE_INFORMATION_SERVICE);
	public final static UUID UUID_FIRMWARE_REVISION_CHARACTERISTIC = UUID.fromString(SampleGattAttributes.FIRMWARE_REVISION);

	public Handler mHandler = new Handler();

	/**
	 * The scan callback fills this list in discovery order, and each position is the index
	 * connectDevice(int) takes. closeAll and ClearBTDeviceList empty it, which makes any index
	 * held by a caller stale. Each entry's m_state is set here to 1 on connect, 2 after service
	 * setup, 3 when the check passes and -1 on disconnect or failure.
	 */
	public ArrayList<BLEObj> listBTDevice = new ArrayList<BLEObj>();

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState)
		{
			String intentAction;
			Log.e(TAG, "onConnectionStateChange received: "+ status  + " newState = " + newState);
			switch(status)
			{
			case BluetoothGatt.GATT_SUCCESS:
				if (newState == BluetoothProfile.STATE_CONNECTED)
				{
					intentAction = ACTION_GATT_CONNECTED;
					// Marks the entry 1 and starts discovery. The return skips the shared
					// disconnect steps at the end of the method.
					setListItemState(gatt.getDevice().getAddress(),1);
					broadcastUpdate(intentAction,gatt.getDevice().getAddress());
					Log.e(TAG, "Connected to GATT server.");
					// Attempts to discover services after successful connection.
					Log.e(TAG, "Attempting to start service discovery:"+ gatt.discoverServices());
					return;
				}
				else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				{
					// close clears the entry's gatt, so later lookups by this gatt find nothing.
					// setListItemState still finds the entry because it matches by address.
					close(gatt);
					intentAction = ACTION_GATT_DISCONNECTED;
					Log.e(TAG, "Disconnected from GATT server.");
					setListItemState(gatt.getDevice().getAddress(),-1);
					broadcastUpdate(intentAction,gatt.getDevice().getAddress());
					return;
				}
				else
				{
					Log.e(TAG, "newState="+newState);
				}
				break;

			case 1:
				Log.e(TAG, "GATT CONN L2C FAILURE");
				break;

			case 256:
				Log.e(TAG, "GATT CONN CANCEL "  );
				break;

			case 8:
				Log.e(TAG, "GATT CONN TIMEOUT");
				break;

			case 34:
				Log.e(TAG, "GATT CONN LMP TIMEOUT");
				break;

			case 22:
				Log.e(TAG, "GATT CONN TERMINATE LOCAL HOST");
				break;

			case 19:
				Log.e(TAG, "GATT CONN TERMINATE PEER USER");
				break;

			case 62:
				Log.e(TAG, "GATT CONN FAIL ESTABLISH");
				break;

			case 133:
				Log.e(TAG, "GATT ERROR");
				break;

			default:
				Log.e(TAG, "UNKNOWN ("+status+")");
				break;
			}

    		// Reached for every non-success status, and for a success status with a state other
    		// than connected or disconnected. The gatt is closed, the entry is marked -1 and a
    		// disconnect is broadcast either way.
			close(gatt);
    		intentAction = ACTION_GATT_DISCONNECTED;
			Log.e(TAG, "Disconnected from GATT server.");
			setListItemState(gatt.getDevice().getAddress(),-1);
    		broadcastUpdate(intentAction,gatt.getDevice().getAddress());
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "Service discovered " + status);
				// The service is looked up with the FFF0 UUID. Without that service, or without
				// its FFF2 characteristic, setup stops here and the entry stays at state 1.
				BluetoothGattService Service = gatt.getService(UUID_FFF0_CHARACTERISTIC);
				if (Service == null)
				{
					Log.e(TAG, "service not found!");
					return;
				}
				BluetoothGattCharacteristic characteristic = Service.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
				if (characteristic == null)
				{
					Log.e(TAG, "char not found!");
					return;
				}
				// Example: properties WRITE_NO_RESPONSE | NOTIFY mask to WRITE_NO_RESPONSE, so
				// m_bAck becomes false and later FFF2 writes use WRITE_TYPE_NO_RESPONSE.
				int iType = characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
				BLEObj obj = getBleObjItem(gatt);
				// Only the two write flags are compared; other properties such as notify do not
				// count. A characteristic that reports both write flags, or neither, goes to the
				// last branch and writes with acknowledgement.
				if(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE == iType)
				{
					if(obj != null){
						obj.m_bAck = false;// not need ACK,write_no_response
					}
				}
				else if(BluetoothGattCharacteristic.PROPERTY_WRITE == iType)
				{
					if(obj != null) {
						obj.m_bAck = true;// need ACK,write
					}
				}
				else
				{
					if(obj != null){
						obj.m_bAck = true;// need ACK,write
					}
				}
				// The firmware read is queued first, so it is the request in flight. The requests
				// ReadData adds wait behind it and start one by one as answers arrive.
				readVersion(gatt);
				try
				{
					Thread.sleep(500);//500 ms
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// ReadData returns true as soon as FFF1 exists, even if FFF1 can neither be read
				// nor notify.
				if(ReadData(gatt)) {
					for (int i = 0; i < listBTDevice.size(); i++) {
						if (gatt.getDevice() == listBTDevice.get(i).m_BluetoothDevice) {
							listBTDevice.get(i).m_BluetoothGatt = gatt;
							// Counting restarts at zero so the check sees only traffic after
							// setup, and m_curAddress tells checkEvent which device to judge.
							m_connectCounts = 0;
							m_curAddress = gatt.getDevice().getAddress();
							setListItemState(gatt.getDevice().getAddress(), 2);
							broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
							// Only a timed scan (positive countdown) is stopped here. A scan
							// started with nSec <= 0 leaves mScanTimes at -1 and keeps running.
							if(mScanTimes > 0)
							{
								stopScanBleDevice();
								broadcastUpdateScanTimer(0);
							}
							startCheckTimer();
							break;
						}
					}
				}
				else
				{
					Log.e(TAG, "ReadData failed.");
				}
			}
			else
			{
				Log.e(TAG, "onServicesDiscovered received: " + status);
			}
		}

		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// The first read answered since the count was reset cancels the pending check, and
				// from then on the count only grows.
				if(m_connectCounts == 0)
				{
					stopCheckTimer();
				}
				m_connectCounts++;
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic,gatt);
				if (characteristic.getUuid().equals(UUID_FIRMWARE_REVISION_CHARACTERISTIC))
				{
					byte[] data = characteristic.getValue();
					if (data != null && data.length > 0)
					{
						m_strVersion = new String(data);
						broadcastUpdate(GET_VERSION, gatt.getDevice().getAddress());
					}
				}
			}
			// This runs on failure too, so a failed read still leaves the queue and lets the next
			// request start.
			nextRequest(gatt);
		}
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// Writes never enter m_requests, so this callback does not call nextRequest.
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic,gatt);
			}
			else
			{
				Log.e(TAG, "InWrite fail");
			}
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status)
		{
			// A descriptor write answer, whatever its status, releases the next queued request for
			// this gatt.
			nextRequest(gatt);
		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic)
		{
			// Notifications count as traffic in the same way reads do, so either one cancels the
			// check.
			if(m_connectCounts == 0)
			{
				stopCheckTimer();
			}
			m_connectCounts++;
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic,gatt);
			if (UUID_FIRMWARE_REVISION_CHARACTERISTIC.equals(characteristic.getUuid()))
			{
				final byte[] data = characteristic.getValue();
				if (data != null && data.length > 0)
				{
					m_strVersion = new String(data);
				}
			}
		}
	};

	/**
	 * Each broadcast helper sends the intent and then blocks the calling thread for 10 ms, which
	 * includes gatt callback threads.
	 */
	private void broadcastUpdate(final String action,String strAddress)
	{
		final Intent intent = new Intent(action);
		intent.putExtra(ADDRESS_DATA, strAddress);
		sendBroadcast(intent);
		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private void broadcastUpdateScanDevInfo(String strDevName,String strAddress)
	{
		final Intent intent = new Intent(ACTION_SCAN_DEV_INFO);
		intent.putExtra(DEV_NAME_DATA, strDevName);
		intent.putExtra(ADDRESS_DATA, strAddress);
		sendBroadcast(intent);
		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private void broadcastUpdateScanTimer(int nSec)
	{
		final Intent intent = new Intent(ACTION_SCAN_DEV_TIMER);
		intent.putExtra(SCAN_COUNT, nSec);
		sendBroadcast(intent);
		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}



	/**
	 * Sends nothing when the gatt has no list entry. FFF1 data goes under READ_DATA and FFF2 data
	 * under WRITE_DATA, and any other characteristic, such as the firmware revision, is sent with
	 * only the address.
	 */
	private void broadcastUpdate(final String action,final BluetoothGattCharacteristic characteristic,BluetoothGatt bt)
	{
		final Intent intent = new Intent(action);
		BLEObj obj = getBleObjItem(bt);
		if(obj == null)
		{
			return;
		}
		intent.putExtra(ADDRESS_DATA, obj.m_BluetoothDevice.getAddress());

		byte[] data = characteristic.getValue();
		if (UUID_FFF1_CHARACTERISTIC.equals(characteristic.getUuid()))
		{
			intent.putExtra(READ_DATA, data);

		}
		if (UUID_FFF2_CHARACTERISTIC.equals(characteristic.getUuid()))
		{
			intent.putExtra(WRITE_DATA, data);
		}
		sendBroadcast(intent);
	}

	/**
	 * Lets a client in the same process get this service instance directly from the binder
	 * returned by onBind.
	 */
	public class LocalBinder extends Binder
	{
		public BluetoothLeService getService()
		{
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/**
	 * When the last client unbinds, every connection is closed, and the device list and the
	 * request queues are emptied.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is called
		// such that resources are cleaned up properly. In this particular example,
		// close() is
		// invoked when the UI is disconnected from the Service.
		closeAll();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize()
	{
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through BluetoothManager.
		if (mBluetoothManager == null)
		{
			Log.e(TAG, "BluetoothLeService V 1.0.16");
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null)
			{
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		// The adapter is fetched again on each call, even when the manager was already cached.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null)
		{
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Turns FFF1 notification off through StopReadData and asks the stack to disconnect. The gatt
	 * itself stays open, and close releases it.
	 */
	synchronized private void disconnect(BluetoothGatt bluetoothGatt)
	{
		if (mBluetoothAdapter == null || bluetoothGatt == null)
		{
			Log.e(TAG, "disconnect fail bluetoothGatt not initialized");
			return;
		}
		BLEObj obj = getBleObjItem(bluetoothGatt);
		if(obj == null)
		{
			Log.e(TAG, "BLEObj is not found!");
			return;
		}
		Log.e(TAG, "Try Disconnecting");
		StopReadData(bluetoothGatt);
		bluetoothGatt.disconnect();
		obj.m_NotifyCharacteristic = null;
	}
	/**
	 * Runs in order: disconnect, a 100 ms pause, close the gatt, drop its request queue, clear the
	 * entry's gatt. A second call for the same gatt finds no entry and returns, so running it
	 * twice is harmless.
	 */
	public synchronized void close(BluetoothGatt bluetoothGatt)
	{
		if (mBluetoothAdapter == null || bluetoothGatt == null)
		{
			Log.e(TAG, "disconnect fail bluetoothGatt not initialized");
			return;
		}
		BLEObj obj = getBleObjItem(bluetoothGatt);
		if(obj == null)
		{
			Log.e(TAG, "BLEObj is not found!");
			return;
		}
		if(obj.m_BluetoothGatt == null)
		{
			return;
		}

		disconnect(obj.m_BluetoothGatt);
		try
		{
			Thread.sleep(100);//100 ms
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		obj.m_BluetoothGatt.close();
		// Any reads or descriptor writes still waiting for this connection are dropped with the
		// queue.
		m_requests.remove(obj.m_BluetoothGatt);
		obj.m_BluetoothGatt = null;
	}

	//close all resources
	public synchronized void closeAll()
	{
		if (mBluetoothAdapter == null)
		{
			return;
		}
		// Same steps as close for each entry that has a gatt. The per-gatt queues are not removed
		// one by one here because the whole map is cleared after the loop.
		for(int i = 0;i < listBTDevice.size();i++)
		{
			BLEObj obj = listBTDevice.get(i);
			if(obj != null && obj.m_BluetoothGatt != null)
			{
				disconnect(obj.m_BluetoothGatt);
				try
				{
					Thread.sleep(100);//100 ms
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				obj.m_BluetoothGatt.close();
				obj.m_BluetoothGatt = null;
			}
		}
		// Entries are removed even if they had no gatt, so device indexes from an earlier scan no
		// longer apply.
		listBTDevice.clear();
		m_requests.clear();
	}

	/**
	 * The read is queued, not issued, so the stack sees it only after every earlier request on
	 * this gatt is answered.
	 */
	public void readCharacteristic(BluetoothGatt bluetoothGatt,BluetoothGattCharacteristic characteristic)
	{
		if (mBluetoothAdapter == null || bluetoothGatt == null)
		{
			Log.w(TAG, "readCharacteristic BluetoothAdapter not initialized");
			return;
		}
		sendRequest(bluetoothGatt, characteristic);
	}

	/**
	 * Android runs one request at a time on a connection and refuses the next until the last one
	 * is answered. The reads and descriptor writes of this class wait here, per gatt, and go out
	 * in order, each from the callback that answers the one before.
	 */
	private final HashMap<BluetoothGatt, LinkedList<Object>> m_requests = new HashMap<BluetoothGatt, LinkedList<Object>>();

	/**
	 * A request starts right away only when the queue was empty before it. Example: read A on an
	 * empty queue makes size 1, so A starts. Descriptor D added next makes size 2 and waits. When
	 * A's read callback arrives, nextRequest removes A and starts D.
	 */
	private synchronized void sendRequest(BluetoothGatt bluetoothGatt, Object request)
	{
		LinkedList<Object> requests = m_requests.get(bluetoothGatt);
		if(requests == null)
		{
			requests = new LinkedList<Object>();
			m_requests.put(bluetoothGatt, requests);
		}
		requests.add(request);
		if(requests.size() == 1 && !startRequest(bluetoothGatt, request))
		{
			nextRequest(bluetoothGatt);
		}
	}

	// Drops the request at the head, which was answered, then starts the next. A request the
	// stack refuses is never answered, so it is dropped at once.
	private synchronized void nextRequest(BluetoothGatt bluetoothGatt)
	{
		LinkedList<Object> requests = m_requests.get(bluetoothGatt);
		if(requests == null)
		{
			return;
		}
		requests.poll();
		// Example: queue [A, B, C] where the stack refuses B. A is polled, B is refused and
		// polled, and C starts.
		while(!requests.isEmpty() && !startRequest(bluetoothGatt, requests.peek()))
		{
			requests.poll();
		}
	}

	/**
	 * Only descriptors and characteristics are ever queued, so anything that is not a descriptor
	 * is treated as a characteristic read.
	 */
	private boolean startRequest(BluetoothGatt bluetoothGatt, Object request)
	{
		if(request instanceof BluetoothGattDescriptor)
		{
			return bluetoothGatt.writeDescriptor((BluetoothGattDescriptor) request);
		}
		return bluetoothGatt.readCharacteristic((BluetoothGattCharacteristic) request);
	}
	/**
	 * Returns the FFF2 characteristic it wrote, or null when the entry, the service or FFF2 is
	 * missing, or when the given characteristic is not FFF2. The write goes straight to the stack
	 * without the queue, its boolean result is not checked, and the caller is then blocked for 30
	 * ms.
	 */
	public BluetoothGattCharacteristic writeCharacteristic(BluetoothGatt bluetoothGatt,BluetoothGattCharacteristic characteristic,byte[] byData)
	{
		BluetoothGattCharacteristic Send_characteristic = null;
		if (bluetoothGatt == null)
		{
			Log.w(TAG, "BluetoothGatt not initialized");
			return Send_characteristic;
		}
		BLEObj obj = getBleObjItem(bluetoothGatt);
		if(obj == null)
		{
			Log.w(TAG, "BLEObj not found!");
			return Send_characteristic;
		}

		BluetoothGattService Service = bluetoothGatt.getService(UUID_FFF0_CHARACTERISTIC);
		if (Service == null)
		{
			Log.e(TAG, "service not found!");
			return Send_characteristic;
		}
		Send_characteristic = Service.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
		if (Send_characteristic == null)
		{
			Log.e(TAG, "char not found!");
			return Send_characteristic;
		}
		// The given characteristic is used only for its UUID. The value is set on the FFF2
		// instance looked up from the service.
		if (UUID_FFF2_CHARACTERISTIC.equals(characteristic.getUuid()))
		{
			Send_characteristic.setValue(byData);
			// m_bAck is set in onServicesDiscovered from FFF2's write properties, and stays at its
			// initial value if setup stopped before that point.
			if(obj.m_bAck)
			{
				Send_characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			}
			else
			{
				Send_characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			}
			bluetoothGatt.writeCharacteristic(Send_characteristic);
			try
			{
				Thread.sleep(30);//30 ms
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			return Send_characteristic;
		}
		return null;
	}

	/**
	 * Sends byData the same way writeCharacteristic does, and also returns null when the service
	 * has no FFF1 characteristic.
	 */
	public BluetoothGattCharacteristic writeReadCharacteristic(BluetoothGatt bluetoothGatt,BluetoothGattCharacteristic characteristic,byte[] byData)
	{
		BluetoothGattCharacteristic Send_characteristic = null;
		if (bluetoothGatt == null)
		{
			Log.w(TAG, "BluetoothGatt not initialized");
			return Send_characteristic;
		}
		BLEObj obj = getBleObjItem(bluetoothGatt);
		if(obj == null)
		{
			Log.w(TAG, "BLEObj not found!");
			return Send_characteristic;
		}

		BluetoothGattService Service = bluetoothGatt.getService(UUID_FFF0_CHARACTERISTIC);
		if (Service == null)
		{
			Log.e(TAG, "service not found!");
			return Send_characteristic;
		}
		Send_characteristic = Service.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
		if (Send_characteristic == null)
		{
			Log.e(TAG, "char not found!");
			return Send_characteristic;
		}
		if (UUID_FFF2_CHARACTERISTIC.equals(characteristic.getUuid()))
		{
			Send_characteristic.setValue(byData);
			if(obj.m_bAck)
			{
				Send_characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			}
			else
			{
				Send_characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			}
			bluetoothGatt.writeCharacteristic(Send_characteristic);
			try
			{
				Thread.sleep(30);//30 ms
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			BluetoothGattCharacteristic Response_characteristic = Service.getCharacteristic(UUID_FFF1_CHARACTERISTIC);
			if (Response_characteristic == null)
			{
				Log.e(TAG, "char not found!");
				return null;
			}
			return Send_characteristic;
		}
		return null;
	}

	/**
	 * Sets the local notification flag first. For FFF1 and heart rate characteristics it then
	 * queues a write of the client configuration descriptor, which the device needs before it
	 * sends notifications.
	 */
	public void setCharacteristicNotification(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic,boolean enabled)
	{
		if (mBluetoothAdapter == null || bluetoothGatt == null)
		{
			Log.w(TAG, "setCharacteristicNotification BluetoothAdapter not initialized");
			return;
		}
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		if (UUID_FFF1_CHARACTERISTIC.equals(characteristic.getUuid()))
		{
			// Both setValue calls target the same descriptor. The second overwrites the first, so
			// the value written enables or disables notifications as asked.
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			sendRequest(bluetoothGatt, descriptor);
		}
		// This is specific to Heart Rate Measurement.
		if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			sendRequest(bluetoothGatt, descriptor);
		}
	}

	/**
	 * True means FFF2 was found and a write was issued, not that the device received it.
	 */
	public boolean WriteData(BluetoothGatt bluetoothGatt, byte[] byVRCommand)
	{
		if (bluetoothGatt == null)
		{
			return false;
		}
		BLEObj obj = getBleObjItem(bluetoothGatt);
		if(obj == null)
		{
			return false;
		}

		BluetoothGattService Service = bluetoothGatt.getService(UUID_FFF0_CHARACTERISTIC);
		if (Service == null)
		{
			return false;
		}
		BluetoothGattCharacteristic FFF2 = Service.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
		if (FFF2 == null)
		{
			return false;
		}
		writeCharacteristic(bluetoothGatt, FFF2, byVRCommand);
		try
		{
			Thread.sleep(10);//10 ms
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return true;
    }

	/**
	 * Finds the entry by exact, case-sensitive address. The entry's gatt must already be set by
	 * connectDevice, otherwise the method returns false.
	 */
	public boolean WriteData(String strAddress, byte[] byVRCommand)
	{
		if (strAddress == null)
		{
			return false;
		}
		BLEObj obj = getBleObjItem(strAddress);
		if(obj == null)
		{
			return false;
		}
		if(obj.m_BluetoothGatt == null){
			return false;
		}
		BluetoothGattService Service = obj.m_BluetoothGatt.getService(UUID_FFF0_CHARACTERISTIC);
		if (Service == null)
		{
			return false;
		}
		BluetoothGattCharacteristic FFF2 = Service.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
		if (FFF2 == null)
		{
			return false;
		}
		writeCharacteristic(obj.m_BluetoothGatt, FFF2, byVRCommand);
		try
		{
			Thread.sleep(10);//10 ms
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Same checks as WriteData, sending through writeReadCharacteristic instead.
	 */
	public boolean WriteReadData(BluetoothGatt bluetoothGatt, byte[] byVRCommand)
	{
		if (bluetoothGatt == null)
		{
			return false;
		}
		BLEObj obj = getBleObjItem(bluetoothGatt);
		if(obj == null)
		{
			return false;
		}

		BluetoothGattService Service = bluetoothGatt.getService(UUID_FFF0_CHARACTERISTIC);
		if (Service == null)
		{
			return false;
		}
		BluetoothGattCharacteristic FFF2 = Service.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
		if (FFF2 == null)
		{
			return false;
		}
		writeReadCharacteristic(bluetoothGatt, FFF2, byVRCommand);
		try
		{
			Thread.sleep(10);//10 ms
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Example: FFF1 with READ | NOTIFY queues a read and then a descriptor write enabling
	 * notifications, so the descriptor write starts only after the read is answered. With NOTIFY
	 * alone, only the descriptor write is queued.
	 */
	public boolean ReadData(BluetoothGatt bluetoothGatt)
	{
		if (bluetoothGatt == null)
		{
			return false;
		}
		BLEObj obj = getBleObjItem(bluetoothGatt);
		if(obj == null)
		{
			return false;
		}
		BluetoothGattService Service = bluetoothGatt.getService(UUID_FFF0_CHARACTERISTIC);
		if (Service == null)
		{
			return false;
		}
		BluetoothGattCharacteristic FFF1 = Service.getCharacteristic(UUID_FFF1_CHARACTERISTIC);
		if (FFF1 == null)
		{
			return false;
		}
		int charaProp = FFF1.getProperties();
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0)
		{
			if (obj.m_NotifyCharacteristic != null)
			{
				setCharacteristicNotification(bluetoothGatt,obj.m_NotifyCharacteristic, false);
				obj.m_NotifyCharacteristic = null;
			}
			readCharacteristic(bluetoothGatt,FFF1);
		}

		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
		{
			obj.m_NotifyCharacteristic = FFF1;
			setCharacteristicNotification(bluetoothGatt,FFF1,true);
		}
        return true;
    }

	public boolean StopReadData(BluetoothGatt bluetoothGatt)
	{
		if (bluetoothGatt == null)
		{
			return false;
		}
		BLEObj obj = getBleObjItem(bluetoothGatt);
		if(obj == null)
		{
			return false;
		}
		BluetoothGattService Service = bluetoothGatt.getService(UUID_FFF0_CHARACTERISTIC);
		if (Service == null)
		{
			return false;
		}
		BluetoothGattCharacteristic FFF1 = Service.getCharacteristic(UUID_FFF1_CHARACTERISTIC);
		if (FFF1 == null)
		{
			return false;
		}
		int charaProp = FFF1.getProperties();
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0)
		{
			if (obj.m_NotifyCharacteristic != null)
			{
				setCharacteristicNotification(bluetoothGatt,obj.m_NotifyCharacteristic, false);
				obj.m_NotifyCharacteristic = null;
			}
			readCharacteristic(bluetoothGatt,FFF1);
		}

		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
		{
			obj.m_NotifyCharacteristic = FFF1;
			setCharacteristicNotification(bluetoothGatt,FFF1,true);
		}
		setCharacteristicNotification(bluetoothGatt,FFF1,false);
		return true;
	}

	/**
	 * Counts reads and notifications received since the last services discovered. checkEvent
	 * compares it with 0.
	 */
	private int m_connectCounts = 0;
	/**
	 * Address of the device whose check is pending. It is emptied after checkEvent runs.
	 */
	private String m_curAddress = "";

	/**
	 * Created with the no-argument constructor, so checkEvent runs on the looper of the thread
	 * that built the service.
	 */
	private Handler checkHandler = new Handler();
	/**
	 * With no traffic by the time this runs, it disconnects the device at m_curAddress. Otherwise
	 * it marks that device 3. Either way it clears the address.
	 */
	private Runnable checkEvent = new Runnable() {
		@Override
		public void run() {
			if(m_connectCounts == 0)//timeout
			{
				BLEObj obj = getBleObjItem(m_curAddress);
				if(obj != null && obj.m_BluetoothGatt != null)
				{
					disconnect(obj.m_BluetoothGatt);
				}
			}
			else // ok
			{
				setListItemState(m_curAddress,3);
			}
			m_curAddress = "";
		}
	};

	/**
	 * Removing first keeps at most one check pending when setup repeats.
	 */
	private void startCheckTimer()
	{
		checkHandler.removeCallbacks(checkEvent);
		checkHandler.postDelayed(checkEvent, CHECK_TIMER);
	}

	private void stopCheckTimer()
	{
		checkHandler.removeCallbacks(checkEvent);
	}

	/**
	 * Runs ScanTimerTask on its own thread. It is null whenever no timed scan is running.
	 */
	private Timer scan_timer;
	/**
	 * Seconds left in a timed scan. -1 means a scan with no time limit, and 0 means no countdown.
	 */
	private int mScanTimes = 0;

	/**
	 * First tick after one second, then one tick every second.
	 */
	private void startScanTimer()
	{
		if(scan_timer == null){
			scan_timer = new Timer();
		}
		scan_timer.schedule(new ScanTimerTask(), 1000, 1000);// execute every second
	}

	private void stopScanTimer()
	{
		if(scan_timer == null){
			return;
		}
		// A cancelled Timer cannot schedule again, so the reference is cleared and startScanTimer
		// makes a new one. This also resets the countdown to 0.
		scan_timer.cancel();
		scan_timer = null;
		mScanTimes = 0;
	}

	class ScanTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Example: startScanBleDevice(3) broadcasts 2 and then 1 on the first two ticks. The
			// third tick reaches 0, which stops the scan and the timer and broadcasts 0.
			mScanTimes--;

			if(mScanTimes <= 0)
			{
				stopScanBleDevice();
				stopScanTimer();
				mScanTimes = 0;
				broadcastUpdateScanTimer(mScanTimes);
			}
			else
			{
				broadcastUpdateScanTimer(mScanTimes);
			}

		}
	}

	/**
	 * A positive nSec cancels any old countdown before starting a new one. nSec <= 0 scans until
	 * stopScanBleDevice is called or a connection finishes setup.
	 */
	public void startScanBleDevice(int nSec)
	{
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		if(nSec > 0)
		{
			stopScanTimer();
			mScanTimes = nSec;
			startScanTimer();
		}
		else
		{
			mScanTimes = -1;
		}
	}

	public void stopScanBleDevice()
	{
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		stopScanTimer();
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback()
			{
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord)
				{
					// Devices that report no name are not listed.
					if(device.getName() == null)
					{
						return;
					}
					// The address match ignores case, so each device is listed once per list
					// lifetime however often it advertises.
					if(checkBluetoothDevice(device.getAddress()))
					{
						return;
					}

					BLEObj obj = new BLEObj();
					obj.m_BluetoothDevice = device;
					listBTDevice.add(obj);
					broadcastUpdateScanDevInfo(device.getName(), device.getAddress());
				}
			};

	/**
	 * Empties only the list. Gatts held by the removed entries are not closed here.
	 */
	public void ClearBTDeviceList()
	{
		listBTDevice.clear();
	}

	public ArrayList<BLEObj> GetBTDeviceList()
	{
		return listBTDevice;
	}

	/**
	 * Returns false for an index at or past the list end. True means connectGatt returned a gatt,
	 * and the result of the connection arrives later through mGattCallback.
	 */
	public boolean connectDevice(int nIndex)
	{
		BLEObj obj =  getBleObjItem(nIndex);
		if(obj == null)
		{
			return false;
		}
		Log.e(TAG,"Before connecting device:"+obj.m_BluetoothDevice.getAddress());
		// Closes any earlier connection of this entry first. close returns at once when the gatt
		// is null.
		close(obj.m_BluetoothGatt);
		try
		{
			Thread.sleep(100);//100 ms
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		// The gatt is stored on the entry at once so that callbacks can find the entry through
		// getBleObjItem(gatt).
		obj.m_BluetoothGatt = obj.m_BluetoothDevice.connectGatt(this, false,mGattCallback);
		if(obj.m_BluetoothGatt == null)
		{
			Log.e(TAG, "obj.m_BluetoothGatt not found!");
			setListItemState(obj.m_BluetoothDevice.getAddress(),-1);
			broadcastUpdate(ACTION_GATT_CONNECTED_FAIL,obj.m_BluetoothDevice.getAddress());
			return false;
		}
		return true;
	}

	private boolean connectDevice(BluetoothDevice device)
	{
		if(device == null)
		{
			return false;
		}
		BLEObj obj = getBleObjItem(device);
		if(obj == null)
		{
			return false;
		}
		Log.e(TAG,"Before connecting device:"+device.getAddress());
		close(obj.m_BluetoothGatt);
		try
		{
			Thread.sleep(100);//100 ms
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		obj.m_BluetoothGatt = device.connectGatt(this, false,mGattCallback);
		if(obj.m_BluetoothGatt == null)
		{
			Log.e(TAG, "obj.m_BluetoothGatt not found!");
			setListItemState(device.getAddress(),-1);
			broadcastUpdate(ACTION_GATT_CONNECTED_FAIL,device.getAddress());
			return false;
		}
		return true;
	}

	public String getVersion()
	{
		return m_strVersion;
	}

	/**
	 * Does nothing when the device has no information service or no firmware revision
	 * characteristic. Otherwise the queued read's answer sets m_strVersion in
	 * onCharacteristicRead.
	 */
	private void readVersion(BluetoothGatt bluetoothGatt)
	{
		if(bluetoothGatt == null)
		{
			return;
		}
		BluetoothGattService Service = bluetoothGatt.getService(UUID_DEVICE_INFORMATION_SERVICE_CHARACTERISTIC);
		if(Service != null)
		{
			BluetoothGattCharacteristic FIRMWARE_REVISION = Service.getCharacteristic(UUID_FIRMWARE_REVISION_CHARACTERISTIC);
			if(FIRMWARE_REVISION != null)
			{
				readCharacteristic(bluetoothGatt,FIRMWARE_REVISION);
			}
		}
	}

	/**
	 * An index at or past the list end returns null. A negative index reaches get and throws.
	 */
	private BLEObj getBleObjItem(int nIndex)
	{
		if(listBTDevice == null)
		{
			return null;
		}
		if(nIndex >= listBTDevice.size())
		{
			return null;
		}
		BLEObj obj = listBTDevice.get(nIndex);
		return obj;
	}

	private BLEObj getBleObjItem(BluetoothDevice bt)
	{

		if(bt == null)
		{
			return null;
		}
		if(listBTDevice == null)
		{
			return null;
		}
		for(int i = 0;i < listBTDevice.size();i++)
		{
			BLEObj obj = listBTDevice.get(i);
			if(obj == null || obj.m_BluetoothDevice == null)
			{
				continue;
			}
			if(obj.m_BluetoothDevice.equals(bt))
			{
				return obj;
			}
		}
		return null;
	}

	/**
	 * The match is case-sensitive, unlike setListItemState and checkBluetoothDevice, which ignore
	 * case.
	 */
	public BLEObj getBleObjItem(String strAddress)
	{
		if(listBTDevice == null)
		{
			return null;
		}
		for(int i = 0;i < listBTDevice.size();i++)
		{
			BLEObj obj = listBTDevice.get(i);
			if(obj == null || obj.m_BluetoothDevice == null)
			{
				continue;
			}
			if(obj.m_BluetoothDevice.getAddress().equals(strAddress))
			{
				return obj;
			}
		}
		return null;
	}

	/**
	 * Finds only entries whose gatt is set, so it returns null after close has cleared that
	 * entry's gatt.
	 */
	public BLEObj getBleObjItem(BluetoothGatt bt)
	{

		if(listBTDevice == null)
		{
			return null;
		}
		if(bt == null)
		{
			return null;
		}
		for(int i = 0;i < listBTDevice.size();i++)
		{
			BLEObj obj = listBTDevice.get(i);
			if(obj == null || obj.m_BluetoothGatt == null)
			{
				continue;
			}
			if(obj.m_BluetoothGatt.equals(bt))
			{
				return obj;
			}
		}
		return null;
	}

	/**
	 * Removes the first entry whose address matches without regard to case.
	 */
	private void removeListItem(String sAddress)
	{
		if(listBTDevice == null)
		{
			return;
		}
		for(int i = 0;i < listBTDevice.size();i++)
		{
			BLEObj obj = listBTDevice.get(i);
			if(obj == null || obj.m_BluetoothDevice == null)
			{
				continue;
			}
			if(obj.m_BluetoothDevice.getAddress().equalsIgnoreCase(sAddress))
			{
				listBTDevice.remove(obj);
				return;
			}
		}
	}

	/**
	 * Sets the state of the first entry whose address matches without regard to case. Returns
	 * false when no entry matches.
	 */
	private boolean setListItemState(String strAddress,int nState)
	{
		if(listBTDevice == null)
		{
			return false;
		}
		for(int i = 0;i < listBTDevice.size();i++)
		{
			BLEObj obj = listBTDevice.get(i);
			if(obj == null || obj.m_BluetoothDevice == null)
			{
				continue;
			}
			if(obj.m_BluetoothDevice.getAddress().equalsIgnoreCase(strAddress))
			{
				obj.m_state = nState;
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any listed device has this address, ignoring case.
	 */
	private boolean checkBluetoothDevice(String sAddress)
	{
		if(listBTDevice == null)
		{
			return false;
		}
		for(int i = 0;i < listBTDevice.size();i++)
		{
			BLEObj obj = listBTDevice.get(i);
			if(obj.m_BluetoothDevice != null && obj.m_BluetoothDevice.getAddress().equalsIgnoreCase(sAddress))
			{
				return true;
			}
		}
		return false;
	}


}
