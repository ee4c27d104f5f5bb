/*
 * Runs as an action that stops the scan of the DurationScanObservable it was given.
 */
package com.pelnonor.algorigoble.rxandroidble

import io.reactivex.functions.Action

class ScanStopAction(
    private val observable: BleManagerRxAndroidBle.DurationScanObservable
) : Action {

    override fun run() {
        observable.stopScan()
    }
}
