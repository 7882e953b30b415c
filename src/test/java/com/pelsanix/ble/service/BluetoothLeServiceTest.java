/*
 * Drives BluetoothLeService through Robolectric with a custom gatt shadow whose answers arrive
 * later on the main looper, as with a real Bluetooth stack. Before each test a new service is
 * built, bound and initialized, and every broadcast it sends is recorded. The helpers then script
 * a scan sighting, a connection and the device's GATT services. Assertions read the recorded
 * broadcasts through heard(), which first idles the main looper so that posted answers and
 * broadcasts have landed. The tests cover scanning, timed scans, connecting, reads and
 * notifications, writes to FFF2, the firmware revision, disconnection, closing, and the dropping
 * of a silent device.
 */
package com.pelsanix.ble.service;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static com.pelsanix.ble.service.BluetoothLeService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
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
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothLeServiceTest.ShadowDeviceGatt.class)
public class BluetoothLeServiceTest {

    /**
     * The device's end of the link. Robolectric's gatt calls back from inside disconnect(), reads
     * and descriptor writes, where a real stack answers later: this one posts the answer to the
     * main looper and, as Android does, refuses a read or descriptor write while one is unanswered.
     * It also remembers whether notifications are on.
     */
    @Implements(BluetoothGatt.class)
    public static class ShadowDeviceGatt extends ShadowBluetoothGatt {
        /**
         * Maps each characteristic UUID to the last enable flag the service asked for; it is
         * written before the call reaches Robolectric's gatt, so it shows the request even if that
         * gatt does nothing.
         */
        final Map<UUID, Boolean> notifying = new HashMap<>();
        /**
         * True from the moment a read or descriptor write is accepted until its posted answer
         * runs.
         */
        private boolean answering;

        /**
         * Accepts one request at a time: while an answer is pending it returns false, as Android
         * does for a second outstanding request, so a service that fires two reads back to back
         * sees the second one fail.
         */
        private boolean answerLater(Runnable answer) {
            if (answering) {
                return false;
            }
            answering = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The flag is cleared before the answer runs, because the service's callback may
                // start its next read or descriptor write from inside that answer; clearing it
                // afterwards would refuse that chained request.
                answering = false;
                answer.run();
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            return answerLater(() -> super.readCharacteristic(characteristic));
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            return answerLater(() -> super.writeDescriptor(descriptor));
        }

        @Implementation
        @Override
        protected void disconnect() {
            // Posting keeps the disconnection callback from reaching the service while it is still
            // inside its own disconnect call.
            new Handler(Looper.getMainLooper()).post(super::disconnect);
        }

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            notifying.put(characteristic.getUuid(), enable);
            return super.setCharacteristicNotification(characteristic, enable);
        }
    }

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The value FFF1 answers in most tests; reads and broadcasts are matched against it.
     */
    private static final byte[] FFF1_VALUE = {0x01, 0x02};

    /**
     * Every intent the receiver got, in arrival order, across the whole test; nothing clears it,
     * so the filtered views see all broadcasts so far.
     */
    private final List<Intent> heard = new ArrayList<>();
    private ServiceController<BluetoothLeService> controller;
    private BluetoothLeService service;
    private BluetoothAdapter adapter;

    @Before
    public void bindAndInitialize() {
        Context app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(BluetoothLeService.class).create();
        service = ((BluetoothLeService.LocalBinder) controller.get().onBind(new Intent())).getService();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {ACTION_GATT_CONNECTED_FAIL, ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
                ACTION_GATT_SERVICES_DISCOVERED, ACTION_DATA_AVAILABLE, ACTION_SCAN_DEV_INFO, ACTION_SCAN_DEV_TIMER, GET_VERSION}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Initializing here means each test starts with an adapter in hand; the adapter fetched
        // below is the same one whose scan callbacks the tests inspect.
        assertTrue(service.initialize());
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private List<Intent> heard(String action) {
        // Idling first runs any posted shadow answers and delivers pending broadcasts, so callers
        // never check a list that is still filling.
        shadowOf(Looper.getMainLooper()).idle();
        return heard.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private List<Integer> scanCounts() {
        // -9 is only what getIntExtra returns when SCAN_COUNT is missing, so a timer broadcast
        // without a count shows up in the list instead of passing as a real count.
        return heard(ACTION_SCAN_DEV_TIMER).stream().map(i -> i.getIntExtra(SCAN_COUNT, -9)).collect(Collectors.toList());
    }

    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void found(BluetoothDevice device) {
        // Plays one advertisement with RSSI -60 and an empty scan record; it needs exactly one
        // registered LE scan callback, so a scan must be running.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
    }

    /** FFF0 with FFF1 (read, notify, client configuration) answering fff1Value, and FFF2. */
    private static BluetoothGattService fff0(int fff2Properties, byte[] fff1Value) {
        BluetoothGattService fff0 = new BluetoothGattService(UUID_FFF0_CHARACTERISTIC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fff1 = new BluetoothGattCharacteristic(UUID_FFF1_CHARACTERISTIC, PROPERTY_READ | PROPERTY_NOTIFY, PERMISSION_READ);
        fff1.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), PERMISSION_WRITE));
        fff1.setValue(fff1Value);
        fff0.addCharacteristic(fff1);
        // The tests pass FFF2's properties here to choose between write with response and write
        // without response.
        fff0.addCharacteristic(new BluetoothGattCharacteristic(UUID_FFF2_CHARACTERISTIC, fff2Properties, PERMISSION_WRITE));
        return fff0;
    }

    /** Scans for nSec, finds one device, connects it and lets it connect with the given services. */
    private BluetoothGatt connect(int nSec, BluetoothGattService... services) {
        service.startScanBleDevice(nSec);
        found(device("Pelsanix", ADDRESS));
        assertTrue(service.connectDevice(0));
        // The gatt exists only after connectDevice, so the services are added to it afterwards but
        // still before the connection is reported.
        BluetoothGatt gatt = service.getBleObjItem(ADDRESS).m_BluetoothGatt;
        for (BluetoothGattService s : services) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        // notifyConnection reports a successful connection; the service then discovers the
        // services just added and starts its reads.
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    private int state() {
        // The tests see 2 once FFF0 is found and set up, 1 when connected without FFF0, and -1
        // after a disconnection.
        return service.GetBTDeviceList().get(0).m_state;
    }

    private static ShadowDeviceGatt device(BluetoothGatt gatt) {
        // Shadow.extract returns the ShadowDeviceGatt registered through @Config, which gives
        // tests its notifying map.
        return Shadow.extract(gatt);
    }

    @Test
    public void bindGivesTheRunningServiceAndInitializeTakesTheAdapter() {
        assertSame(controller.get(), service);
        assertTrue(service.initialize());
        // With Bluetooth reported unsupported there is no adapter, so a second initialize returns
        // false.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse("no adapter", service.initialize());
    }

    @Test
    public void scanListsEachNamedDeviceOnceUntilStopped() {
        // A duration of 0 starts a scan with no countdown, which stopScanBleDevice ends.
        service.startScanBleDevice(0);
        BluetoothDevice named = device("Pelsanix", ADDRESS);
        found(named);
        found(named);
        found(device(null, "00:11:22:33:44:66"));

        List<Intent> info = heard(ACTION_SCAN_DEV_INFO);
        assertEquals(1, info.size());
        assertEquals("Pelsanix", info.get(0).getStringExtra(DEV_NAME_DATA));
        assertEquals(ADDRESS, info.get(0).getStringExtra(ADDRESS_DATA));
        assertEquals(1, service.GetBTDeviceList().size());
        assertSame(named, service.GetBTDeviceList().get(0).m_BluetoothDevice);

        service.stopScanBleDevice();
        // Stopping removes the LE scan callback from the adapter, and ClearBTDeviceList empties
        // the list separately.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        service.ClearBTDeviceList();
        assertTrue(service.GetBTDeviceList().isEmpty());
    }

    @Test
    public void timedScanCountsDownThenStops() throws InterruptedException {
        service.startScanBleDevice(2);
        // The countdown is polled against the wall clock, and each heard() call idles the main
        // looper; after five seconds the loop gives up, so a broken timer fails the assertion
        // instead of hanging.
        for (long end = System.currentTimeMillis() + 5000; heard(ACTION_SCAN_DEV_TIMER).size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        // A two-second scan reports 1 and then 0, and removes its callback when it reaches 0.
        assertEquals(List.of(1, 0), scanCounts());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectReadsFff1TurnsItsNotificationsOnAndEndsATimedScan() {
        BluetoothGatt gatt = connect(10, fff0(PROPERTY_WRITE, FFF1_VALUE));

        assertEquals(ADDRESS, heard(ACTION_GATT_CONNECTED).get(0).getStringExtra(ADDRESS_DATA));
        assertEquals(ADDRESS, heard(ACTION_GATT_SERVICES_DISCOVERED).get(0).getStringExtra(ADDRESS_DATA));
        // State 2 and m_bAck true come from finding FFF0 with FFF2 marked PROPERTY_WRITE.
        assertEquals(2, state());
        assertTrue(service.GetBTDeviceList().get(0).m_bAck);
        // The read of FFF1 and the write of ENABLE_NOTIFICATION_VALUE to its descriptor both
        // happen, so the service must wait for one answer before starting the other.
        assertArrayEquals(FFF1_VALUE, shadowOf(gatt).getLatestReadBytes());
        assertEquals(Boolean.TRUE, device(gatt).notifying.get(UUID_FFF1_CHARACTERISTIC));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // Connecting ends the ten-second scan with a single count of 0, which shows it stops the
        // countdown and not only the radio.
        assertEquals(List.of(0), scanCounts());
        assertTrue("the radio scan ends too", shadowOf(adapter).getLeScanCallbacks().isEmpty());

        assertFalse("an index past the list", service.connectDevice(1));
    }

    @Test
    public void readAndNotificationOfFff1AreBroadcastAsReadData() {
        BluetoothGatt gatt = connect(0, fff0(PROPERTY_WRITE, FFF1_VALUE));
        // Idling here delivers the answer to the first read while FFF1 still holds FFF1_VALUE;
        // changing the value first would turn that broadcast into 0x7f.
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGattCharacteristic fff1 = gatt.getService(UUID_FFF0_CHARACTERISTIC).getCharacteristic(UUID_FFF1_CHARACTERISTIC);
        fff1.setValue(new byte[] {0x7f});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff1);

        List<Intent> data = heard(ACTION_DATA_AVAILABLE);
        // The first entry is the read answer and the second is the notification.
        assertEquals(2, data.size());
        assertArrayEquals(FFF1_VALUE, data.get(0).getByteArrayExtra(READ_DATA));
        assertArrayEquals(new byte[] {0x7f}, data.get(1).getByteArrayExtra(READ_DATA));
        assertEquals(ADDRESS, data.get(1).getStringExtra(ADDRESS_DATA));
    }

    @Test
    public void everyWriteGoesToFff2AsItsPropertiesSay() {
        BluetoothGatt gatt = connect(0, fff0(PROPERTY_WRITE_NO_RESPONSE, FFF1_VALUE));
        BluetoothGattCharacteristic fff2 = gatt.getService(UUID_FFF0_CHARACTERISTIC).getCharacteristic(UUID_FFF2_CHARACTERISTIC);
        // Five entry points, two by gatt, one by address and two with a characteristic, each write
        // to FFF2 and broadcast a copy of their bytes.
        assertTrue(service.WriteData(gatt, new byte[] {1}));
        assertTrue(service.WriteData(ADDRESS, new byte[] {2}));
        assertTrue(service.WriteReadData(gatt, new byte[] {3}));
        assertSame(fff2, service.writeCharacteristic(gatt, fff2, new byte[] {4}));
        assertSame(fff2, service.writeReadCharacteristic(gatt, fff2, new byte[] {5}));

        // With FFF2 marked PROPERTY_WRITE_NO_RESPONSE, the service sets WRITE_TYPE_NO_RESPONSE.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, fff2.getWriteType());
        // Filtering on WRITE_DATA drops the read-data broadcast of FFF1, leaving the five writes
        // in call order, with payloads 1 to 5.
        List<Intent> written = heard(ACTION_DATA_AVAILABLE).stream().filter(i -> i.hasExtra(WRITE_DATA)).collect(Collectors.toList());
        assertEquals(5, written.size());
        for (int n = 0; n < 5; n++) {
            assertArrayEquals(new byte[] {(byte) (n + 1)}, written.get(n).getByteArrayExtra(WRITE_DATA));
        }
    }

    @Test
    public void anAcknowledgedFff2IsWrittenWithResponse() {
        BluetoothGatt gatt = connect(0, fff0(PROPERTY_WRITE, FFF1_VALUE));
        assertTrue(service.WriteData(ADDRESS, new byte[] {9}));
        // WRITE_TYPE_DEFAULT is the with-response type, chosen here because FFF2 has
        // PROPERTY_WRITE.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                gatt.getService(UUID_FFF0_CHARACTERISTIC).getCharacteristic(UUID_FFF2_CHARACTERISTIC).getWriteType());
    }

    @Test
    public void writesToAnUnknownDeviceOrOneWithoutFff0WriteNothing() {
        // The device offers only a random service, so FFF0 is never found and the state stays at
        // 1.
        BluetoothGatt gatt = connect(0, new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertEquals("no FFF0: services are not ready", 1, state());
        assertFalse(service.WriteData("AA:BB:CC:DD:EE:FF", new byte[] {1}));
        assertFalse(service.WriteData(gatt, new byte[] {1}));
        assertFalse(service.WriteReadData(gatt, new byte[] {1}));
        // Even when handed a characteristic directly, the service writes nothing and returns null
        // for a gatt without FFF0.
        assertNull(service.writeCharacteristic(gatt, new BluetoothGattCharacteristic(UUID_FFF2_CHARACTERISTIC, PROPERTY_WRITE, 0), new byte[] {1}));
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(heard(ACTION_DATA_AVAILABLE).isEmpty());
    }

    @Test
    public void readDataTurnsNotificationsOnAndStopReadDataOff() {
        BluetoothGatt gatt = connect(0, fff0(PROPERTY_WRITE, FFF1_VALUE));
        // StopReadData and ReadData switch notifications of FFF1 off and on through
        // setCharacteristicNotification, as the notifying map records.
        assertTrue(service.StopReadData(gatt));
        assertEquals(Boolean.FALSE, device(gatt).notifying.get(UUID_FFF1_CHARACTERISTIC));
        assertTrue(service.ReadData(gatt));
        assertEquals(Boolean.TRUE, device(gatt).notifying.get(UUID_FFF1_CHARACTERISTIC));

        BluetoothGattService heartRate = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(UUID_HEART_RATE_MEASUREMENT, PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), PERMISSION_WRITE);
        measurement.addDescriptor(config);
        heartRate.addCharacteristic(measurement);
        // Any characteristic works here, not only FFF1: the service turns notifications on and
        // writes ENABLE_NOTIFICATION_VALUE to its client configuration descriptor.
        service.setCharacteristicNotification(gatt, measurement, true);
        // The shadow posts its answer to the descriptor write, so the looper is idled before the
        // written bytes are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, device(gatt).notifying.get(UUID_HEART_RATE_MEASUREMENT));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void theFirmwareRevisionIsReadAndAnnounced() {
        BluetoothGattService info = new BluetoothGattService(UUID_DEVICE_INFORMATION_SERVICE_CHARACTERISTIC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(UUID_FIRMWARE_REVISION_CHARACTERISTIC, PROPERTY_READ, PERMISSION_READ);
        revision.setValue("V2.07");
        info.addCharacteristic(revision);
        // The device information service is offered alongside FFF0, so at connection the service
        // reads the revision and then FFF1, one after the other.
        BluetoothGatt gatt = connect(0, fff0(PROPERTY_WRITE, FFF1_VALUE), info);

        assertEquals(ADDRESS, heard(GET_VERSION).get(0).getStringExtra(ADDRESS_DATA));
        assertEquals("V2.07", service.getVersion());
        // FFF1 being the latest read shows that the revision was read first and that FFF1's read
        // waited for the revision's answer.
        assertArrayEquals("FFF1 is read after the version", FFF1_VALUE, shadowOf(gatt).getLatestReadBytes());
    }

    @Test
    public void withoutDeviceInformationTheVersionStaysEmpty() {
        connect(0, fff0(PROPERTY_WRITE, FFF1_VALUE));
        // Without the device information service getVersion returns an empty string, no
        // GET_VERSION is sent, and setup still reaches state 2.
        assertEquals("", service.getVersion());
        assertTrue(heard(GET_VERSION).isEmpty());
        assertEquals(2, state());
    }

    @Test
    public void aDroppedDeviceIsReportedAndItsGattClosed() {
        BluetoothGatt gatt = connect(0, fff0(PROPERTY_WRITE, FFF1_VALUE));
        shadowOf(gatt).notifyDisconnection(ADDRESS);

        assertEquals(ADDRESS, heard(ACTION_GATT_DISCONNECTED).get(0).getStringExtra(ADDRESS_DATA));
        // The device stays listed with state -1, while its gatt is closed and no longer found by
        // getBleObjItem.
        assertEquals(-1, state());
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.getBleObjItem(gatt));
    }

    @Test
    public void aConnectionThatFailsIsReportedAsDisconnectedAndClosed() {
        BluetoothGatt gatt = connect(0);
        // A connection change with a non-success status and a disconnected state is reported as
        // ACTION_GATT_DISCONNECTED, and the gatt is closed the same way as after a normal drop.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, heard(ACTION_GATT_DISCONNECTED).size());
        assertEquals(-1, state());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void closeClosesOneGattAndUnbindClosesAll() {
        BluetoothGatt gatt = connect(0, fff0(PROPERTY_WRITE, FFF1_VALUE));
        // close ends one gatt, but the device stays listed, so connectDevice(0) can open a new
        // gatt for it.
        service.close(gatt);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.getBleObjItem(gatt));

        assertTrue(service.connectDevice(0));
        BluetoothGatt again = service.getBleObjItem(ADDRESS).m_BluetoothGatt;
        // Unbinding closes the new gatt as well and empties the device list.
        controller.get().onUnbind(new Intent());
        assertTrue(shadowOf(again).isClosed());
        assertTrue(service.GetBTDeviceList().isEmpty());
    }

    @Test
    public void theSixSecondCheckDropsOnlyASilentDevice() {
        BluetoothGatt talking = connect(0, fff0(PROPERTY_WRITE, FFF1_VALUE));
        BluetoothGattCharacteristic fff1 = talking.getService(UUID_FFF0_CHARACTERISTIC).getCharacteristic(UUID_FFF1_CHARACTERISTIC);
        // The first device has answered its read and sends a notification, and it survives seven
        // seconds at state 2.
        shadowOf(talking).getGattCallback().onCharacteristicChanged(talking, fff1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(2, state());
        assertTrue(heard(ACTION_GATT_DISCONNECTED).isEmpty());

        // closeAll ends the first link before the same device connects again with a null FFF1
        // value and no notification.
        service.closeAll();
        BluetoothGatt silent = connect(0, fff0(PROPERTY_WRITE, null));
        // Still connected at five seconds but dropped by seven: one disconnection broadcast, state
        // -1 and a closed gatt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(-1, state());
        assertEquals(1, heard(ACTION_GATT_DISCONNECTED).size());
        assertTrue(shadowOf(silent).isClosed());
    }
}
