/*
 * Turns a resolved characteristic into a Single that writes pushData.value and then waits for a
 * reply. The reply arrives through a fresh BehaviorSubject stored in engine.characteristicMap
 * under the UUID; the write itself is done by WriteCharacteristicSubscribe.
 */
package com.pelnonor.algorigoble.impl

import android.bluetooth.BluetoothGattCharacteristic
import com.pelnonor.algorigoble.RetryWithDelay
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeoutException

internal class WriteCharacteristicFunction(
    val engine: BleDeviceEngineImpl,
    val pushData: BleDeviceEngineImpl.PushData.WriteCharacteristicData
) : Function<BluetoothGattCharacteristic, Single<ByteArray>> {

    @Throws(Exception::class)
    override fun apply(characteristic: BluetoothGattCharacteristic): Single<ByteArray> {
        val subject = BehaviorSubject.create<ByteArray>()
        // The subject is registered before the write, so a reply that arrives before andThen
        // subscribes is kept and replayed to firstOrError. Retries reuse this same subject.
        engine.characteristicMap.put(pushData.characteristicUuid, subject)
        // Write, then wait for the value delivered through the map; retried on timeout or failed write
        return Completable.create(
                WriteCharacteristicSubscribe(this, characteristic))
                .andThen(subject.firstOrError())
                .timeout(500L, BleDeviceEngineImpl.TIMEOUT_UNIT)
                .retryWhen(RetryWithDelay(5, 500L,
                        TimeoutException::class,
                        BleDeviceEngineImpl.CommunicationError::class))
                .doOnError(WriteCharacteristicCleanup(this))
    }

}
