/*
 * Forwards a scan error to the observer only if the DurationScanObservable has not already
 * terminated, then marks it completed so later completion or errors are dropped.
 */
package com.pelnonor.algorigoble.rxandroidble

import io.reactivex.Observer
import io.reactivex.functions.Consumer

class DurationScanErrorConsumer(
    private val observable: BleManagerRxAndroidBle.DurationScanObservable,
    private val observer: Observer<*>?
) : Consumer<Throwable> {

    override fun accept(it: Throwable) {
        if (!observable.completed) {
            observable.completed = true
            observer?.onError(it)
        }
    }
}
