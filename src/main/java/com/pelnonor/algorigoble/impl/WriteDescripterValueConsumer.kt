/*
 * Passes each descriptor write reply on to the caller's subject, without completing it.
 */
package com.pelnonor.algorigoble.impl

import io.reactivex.functions.Consumer

internal class WriteDescripterValueConsumer(private val pushData: BleDeviceEngineImpl.PushData.WriteDescripterData) : Consumer<ByteArray> {

    override fun accept(it: ByteArray) {
        pushData.subject.onNext(it)
    }

}
