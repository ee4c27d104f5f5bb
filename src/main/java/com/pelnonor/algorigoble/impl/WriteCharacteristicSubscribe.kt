/*
 * Performs the write each time the Completable is subscribed. Each retry therefore issues the
 * write again. If writeCharacteristicInner returns false, it emits CommunicationError, one of the
 * two error types passed to RetryWithDelay.
 */
package com.pelnonor.algorigoble.impl

import android.bluetooth.BluetoothGattCharacteristic
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

internal class WriteCharacteristicSubscribe(
    private val owner: WriteCharacteristicFunction,
    private val characteristic: BluetoothGattCharacteristic
) : CompletableOnSubscribe {

    override fun subscribe(emitter: CompletableEmitter) {
        if (owner.engine.writeCharacteristicInner(characteristic, owner.pushData.value)) {
            emitter.onComplete()
        } else {
            emitter.onError(BleDeviceEngineImpl.CommunicationError())
        }
    }

}
