/*
 * Handles each scan result by turning it into a BleDevice through the manager and adding it to the
 * observable's list when it is not already there.
 */
package com.pelnonor.algorigoble.rxandroidble

import com.pelnonor.algorigoble.BleDevice
import com.polidea.rxandroidble2.scan.ScanResult
import io.reactivex.Observer
import io.reactivex.functions.Consumer

class DurationScanNextConsumer(
    private val observable: BleManagerRxAndroidBle.DurationScanObservable,
    private val observer: Observer<in List<BleDevice>>?
) : Consumer<ScanResult> {

    override fun accept(it: ScanResult) {
        observable.ble.onDeviceFound(it.bleDevice)?.also {
            if (!observable.bleDeviceList.contains(it)) {
                observable.bleDeviceList.add(it)
            }
        }
        // Runs even when onDeviceFound returns null or a duplicate, so the observer receives the
        // current list for every result.
        observer?.onNext(
            observable.bleDeviceList
        )
    }
}
