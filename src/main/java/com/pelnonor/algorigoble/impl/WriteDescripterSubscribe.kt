/*
 * Performs the descriptor write on each subscription, so every retry writes again. A false result
 * from writeDescriptorInner becomes a CommunicationError, one of the types passed to
 * RetryWithDelay.
 */
package com.pelnonor.algorigoble.impl

import android.bluetooth.BluetoothGattCharacteristic
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

internal class WriteDescripterSubscribe(
    private val owner: WriteDescripterFunction,
    private val characteristic: BluetoothGattCharacteristic
) : CompletableOnSubscribe {

    override fun subscribe(emitter: CompletableEmitter) {
        if (owner.engine.writeDescriptorInner(characteristic, owner.pushData.value)) {
            emitter.onComplete()
        } else {
            emitter.onError(BleDeviceEngineImpl.CommunicationError())
        }
    }

}
