/*
 * Wraps one scanned BluetoothDevice. Name and address are read live from the platform object, and
 * every connection and characteristic call goes unchanged to the engine given at construction.
 * BleManagerRxAndroidBle builds one per address, each with a separate engine from the component.
 */
package com.pelnonor.algorigoble

import android.bluetooth.BluetoothDevice
import io.reactivex.Observable
import io.reactivex.Single
import java.util.UUID

/**
 * One device seen by a scan; every operation is handed to its own engine.
 */
class BleDevice(private val bluetoothDevice: BluetoothDevice, private val engine: BleDeviceEngine) {

    /**
     * BleDeviceEngineImpl starts at DISCONNECTED and emits the four values in this order over a
     * full connect and disconnect.
     */
    enum class ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
    }

    /**
     * Read on every access, not cached; null when the platform has no name for the device.
     */
    val name: String?
        get() = bluetoothDevice.name

    val macAddress: String
        get() = bluetoothDevice.address

    val connectionStateObservable: Observable<ConnectionState>
        get() = engine.connectionStateObservable

    fun connect() {
        engine.connect(bluetoothDevice)
    }

    fun disconnect() {
        engine.disconnect()
    }

    fun readCharacteristic(characteristicUuid: UUID): Single<ByteArray> {
        return engine.readCharacteristic(characteristicUuid)
    }

    fun writeCharacteristic(characteristicUuid: UUID, value: ByteArray): Single<ByteArray> {
        return engine.writeCharacteristic(characteristicUuid, value)
    }

    fun setupNotification(characteristicUuid: UUID): Observable<ByteArray> {
        return engine.setupNotification(characteristicUuid)
    }

    fun setupIndication(characteristicUuid: UUID): Observable<ByteArray> {
        return engine.setupIndication(characteristicUuid)
    }
}
