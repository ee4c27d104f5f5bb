/*
 * Passes each reply value on to the caller's subject, without completing that subject.
 */
package com.pelnonor.algorigoble.impl

import io.reactivex.functions.Consumer

internal class WriteCharacteristicValueConsumer(private val pushData: BleDeviceEngineImpl.PushData.WriteCharacteristicData) : Consumer<ByteArray> {

    override fun accept(it: ByteArray) {
        pushData.subject.onNext(it)
    }

}
