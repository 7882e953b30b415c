/*
 * Prints a whole session of BluetoothLeService so a reader can watch it: bind, initialize, scan,
 * sight one device, connect, write, get a notification, read the version, drop the link and
 * unbind. Robolectric builds and binds the service, and its Bluetooth shadows play the adapter,
 * the device and the gatt. A receiver prints each broadcast's action followed by its extras. After
 * each simulated device event the main looper is idled, since Robolectric delivers the service's
 * broadcasts and posted work there. The order of steps matters: the scan callback exists only
 * after startScanBleDevice, and the gatt exists only after connectDevice.
 */
package com.pelsanix.ble.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Runs BluetoothLeService as an app does: Robolectric hosts and binds it, its Bluetooth shadows play
 * one device, and every broadcast of the service is printed. Start it with
 * mvn -q test -Dtest=BluetoothLeServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceExample {

    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        ServiceController<BluetoothLeService> controller = Robolectric.buildService(BluetoothLeService.class).create();
        // onBind hands back the service's LocalBinder, whose getService is the same instance the
        // controller created, as BluetoothLeServiceTest asserts.
        BluetoothLeService service = ((BluetoothLeService.LocalBinder) controller.get().onBind(new Intent())).getService();

        // Registers for all eight actions the service broadcasts, so every step of the session
        // leaves a printed line.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BluetoothLeService.ACTION_GATT_CONNECTED_FAIL, BluetoothLeService.ACTION_GATT_CONNECTED,
                BluetoothLeService.ACTION_GATT_DISCONNECTED, BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED,
                BluetoothLeService.ACTION_DATA_AVAILABLE, BluetoothLeService.ACTION_SCAN_DEV_INFO,
                BluetoothLeService.ACTION_SCAN_DEV_TIMER, BluetoothLeService.GET_VERSION}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder(intent.getAction());
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    line.append(' ').append(key).append('=')
                            .append(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value);
                }
                System.out.println(line);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // initialize must succeed before scanning; it returns false when no adapter is present.
        System.out.println("initialize() = " + service.initialize());

        // The device: a name and an address, FFF0 with FFF1 (read, notify) and FFF2 (write), and a firmware revision.
        String address = "00:11:22:33:44:55";
        // The device is built before the scan but only reaches the service through the scan
        // callback below.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName("Pelsanix BLE");
        BluetoothGattService fff0 = new BluetoothGattService(BluetoothLeService.UUID_FFF0_CHARACTERISTIC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fff1 = new BluetoothGattCharacteristic(BluetoothLeService.UUID_FFF1_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // A client configuration descriptor on FFF1 lets the service write the value that turns
        // notifications on.
        fff1.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        // "ready" is the value the service's first read of FFF1 gets back and broadcasts as read
        // data.
        fff1.setValue("ready");
        fff0.addCharacteristic(fff1);
        fff0.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.UUID_FFF2_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // A device information service with a firmware revision gives getVersion something to
        // report after the connection.
        BluetoothGattService info = new BluetoothGattService(BluetoothLeService.UUID_DEVICE_INFORMATION_SERVICE_CHARACTERISTIC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(BluetoothLeService.UUID_FIRMWARE_REVISION_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        revision.setValue("V1.0.16");
        info.addCharacteristic(revision);

        // The ten-second timed scan is ended early by the connection, as BluetoothLeServiceTest
        // shows with a final count of 0.
        service.startScanBleDevice(10);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSingleLeScanCallback expects exactly one registered LE scan callback, which
        // startScanBleDevice just added; the call plays one sighting with RSSI -60 and an empty
        // scan record.
        shadowOf(manager.getAdapter()).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        // Idling delivers the scan-info broadcast before the device is connected by its index.
        shadowOf(Looper.getMainLooper()).idle();

        // Index 0 is the device just sighted, the only one in the list; an index past the list
        // returns false.
        System.out.println("connectDevice(0) = " + service.connectDevice(0));
        BluetoothGatt gatt = service.getBleObjItem(address).m_BluetoothGatt;
        // The services are added before the connection change, so the discovery that follows a
        // connection finds FFF0 and the revision.
        shadowOf(gatt).addDiscoverableService(fff0);
        shadowOf(gatt).addDiscoverableService(info);
        // A successful connected state drives the service's gatt callback as a real link would:
        // the connected and discovered broadcasts, then the reads and the notification setup.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();

        // Writing by address looks up that device's gatt and writes to FFF2; the service also
        // broadcasts a copy of the bytes as write data.
        System.out.println("WriteData = " + service.WriteData(address, "hello".getBytes(StandardCharsets.UTF_8)));
        fff1.setValue("notified");
        // Calling the service's own gatt callback directly plays a notification; the service
        // broadcasts the new FFF1 value as read data.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff1);
        shadowOf(Looper.getMainLooper()).idle();
        // By now the firmware revision has been read during setup, so this prints "V1.0.16".
        System.out.println("getVersion() = " + service.getVersion());

        // A disconnection is broadcast, and the service closes that device's gatt.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // Unbinding closes every gatt and empties the device list, so the last line reports 0.
        controller.get().onUnbind(new Intent());
        System.out.println("unbound, devices listed: " + service.GetBTDeviceList().size());
    }
}
