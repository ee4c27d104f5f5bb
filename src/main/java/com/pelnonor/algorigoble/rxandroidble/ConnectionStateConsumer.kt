/*
 * Republishes each connection state it receives on the manager's connectionStateRelay, paired with
 * the BleDevice given at construction so subscribers can tell which device changed.
 */
package com.pelnonor.algorigoble.rxandroidble

import com.pelnonor.algorigoble.BleDevice
import com.pelnonor.algorigoble.BleManager
import com.polidea.rxandroidble2.RxBleDevice
import io.reactivex.functions.Consumer

class ConnectionStateConsumer(
    private val device: BleDevice,
    private val ble: BleManagerRxAndroidBle,
    private val rxBleDevice: RxBleDevice
) : Consumer<BleDevice.ConnectionState> {

    override fun accept(state: BleDevice.ConnectionState) {
        ble.connectionStateRelay.accept(BleManager.ConnectionStateData(device, state))
    }
}
