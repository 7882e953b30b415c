/*
 * Holds one Bluetooth LE link's handles (device, GATT client, and write, read and notify
 * characteristics) plus an integer state and an acknowledgement flag.
 */
package com.pelsanix.ble.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class BLEObj {

    public BLEObj() {

    }

    /**
     * Every field is public and starts null, zero or false, so callers set and read them directly.
     */
    public BluetoothDevice m_BluetoothDevice = null;
    public BluetoothGatt m_BluetoothGatt = null;
    public BluetoothGattCharacteristic m_WriteCharacteristic = null;
    public BluetoothGattCharacteristic m_ReadCharacteristic = null;
    public BluetoothGattCharacteristic m_NotifyCharacteristic = null;

    public int m_state = 0;

    public boolean m_bAck = false;
}
