/*
 * Acts as an error consumer that drops an UndeliverableException caused by a BleException and
 * throws every other throwable back to its caller.
 */
package com.pelnonor.algorigoble.rxandroidble

import com.polidea.rxandroidble2.exceptions.BleException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer

object InitializeErrorHandler : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // Undeliverable BLE errors are swallowed; anything else is rethrown
        if (error is UndeliverableException && error.cause is BleException) {
            return
        }
        throw error
    }
}
