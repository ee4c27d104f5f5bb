/*
 * Completes a duration scan's observer at most once: the completed flag on the shared
 * DurationScanObservable, also set by the error consumer, blocks a second terminal signal.
 */
package com.pelnonor.algorigoble.rxandroidble

import com.pelnonor.algorigoble.BleDevice
import io.reactivex.Observer
import io.reactivex.functions.Action

class DurationScanCompleteAction(
    private val observable: BleManagerRxAndroidBle.DurationScanObservable,
    private val observer: Observer<in List<BleDevice>>?
) : Action {

    override fun run() {
        if (!observable.completed) {
            observable.completed = true
            observer?.onComplete()
        }
    }
}
