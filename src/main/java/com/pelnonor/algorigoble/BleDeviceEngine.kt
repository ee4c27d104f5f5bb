/*
 * Everything BleDevice delegates: a connection-state stream, connect and disconnect, one-shot
 * reads and writes as Single, and notification or indication streams as Observable, all keyed by
 * characteristic UUID.
 */
package com.pelnonor.algorigoble

import android.bluetooth.BluetoothDevice
import io.reactivex.Observable
import io.reactivex.Single
import java.util.UUID

interface BleDeviceEngine {

    val connectionStateObservable: Observable<BleDevice.ConnectionState>

    fun connect(bluetoothDevice: BluetoothDevice)

    fun disconnect()

    fun readCharacteristic(characteristicUuid: UUID): Single<ByteArray>

    fun writeCharacteristic(characteristicUuid: UUID, value: ByteArray): Single<ByteArray>

    fun setupNotification(characteristicUuid: UUID): Observable<ByteArray>

    fun setupIndication(characteristicUuid: UUID): Observable<ByteArray>
}
