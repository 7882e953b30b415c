/*
 * Holds, as text for UUID.fromString, the UUIDs of the services, characteristics and descriptor
 * that BluetoothLeService and its tests look up.
 */
package com.pelsanix.ble.service;

/**
 * GATT attribute UUIDs that BluetoothLeService uses, as strings for UUID.fromString.
 */
public class SampleGattAttributes {
    public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    /**
     * The tests parse this as the UUID of the descriptor they attach to FFF1 and to a heart-rate
     * measurement characteristic before notifications are turned on.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static String FFF0_CHARACTERISTIC = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static String FFF1_CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String FFF2_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
}
