/*
 * Logs a failed characteristic write, then fails the caller's subject with an Exception whose
 * cause is that error.
 */
package com.pelnonor.algorigoble.impl

import android.util.Log
import io.reactivex.functions.Consumer

internal class WriteCharacteristicErrorConsumer(private val pushData: BleDeviceEngineImpl.PushData.WriteCharacteristicData) : Consumer<Throwable> {

    override fun accept(it: Throwable) {
        Log.e(BleDeviceEngineImpl.TAG, "", Exception(it))
        pushData.subject.onError(Exception(it))
    }

}
