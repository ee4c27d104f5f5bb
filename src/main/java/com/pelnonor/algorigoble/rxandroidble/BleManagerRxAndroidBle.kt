/*
 * Scans through RxAndroidBle and keeps one BleDevice per MAC address for the manager's whole
 * lifetime. A scan is a custom Observable: subscribing starts the RxAndroidBle scan, take ends it
 * after the given duration, and disposing the observer's handle stops it early. The scan consumers
 * are given the observable itself, along with its bleDeviceList and completed fields. Each
 * device's connection state is forwarded, tagged with the device, into connectionStateRelay.
 */
package com.pelnonor.algorigoble.rxandroidble

import android.content.Context
import com.jakewharton.rxrelay2.PublishRelay
import com.pelnonor.algorigoble.BleDevice
import com.pelnonor.algorigoble.BleManager
import com.pelnonor.algorigoble.BleScanFilter
import com.pelnonor.algorigoble.BleScanSettings
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleDevice
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.TimeUnit

/**
 * The BleManager that scans with RxAndroidBle and gives each device one BleDevice with an engine of
 * its own.
 */
class BleManagerRxAndroidBle(context: Context) : BleManager() {

    private val rxBleClient: RxBleClient = RxBleClient.create(context)

    /**
     * Only ever added to through getOrPut and never cleared, so a device object survives from one
     * scan to the next.
     */
    private val bleDeviceMap = HashMap<String, BleDevice>()

    /**
     * A relay cannot terminate, so subscribers get later changes without ever seeing an error or
     * completion.
     */
    val connectionStateRelay: PublishRelay<ConnectionStateData> = PublishRelay.create()

    override val connectionStateObservable: Observable<ConnectionStateData>
        get() = connectionStateRelay

    /**
     * Replaces any global RxJava error handler when the manager is built. The tests show it
     * swallows undeliverable BleExceptions and rethrows everything else.
     */
    init {
        RxJavaPlugins.setErrorHandler(InitializeErrorHandler)
    }

    override fun scanObservable(scanDuration: Long, bleScanSettings: BleScanSettings, vararg bleScanFilters: BleScanFilter): Observable<List<BleDevice>> {
        // The spread copies the vararg into a new array. Nothing scans until the returned
        // Observable is subscribed.
        return DurationScanObservable(this, scanDuration, bleScanSettings, arrayOf(*bleScanFilters))
    }

    /**
     * The same BleDevice for every sighting of an address; the first one subscribes its connection
     * state into connectionStateRelay.
     */
    fun onDeviceFound(rxBleDevice: RxBleDevice): BleDevice? {
        // Example: sightings of addresses ending 01, 02 and 01 create two BleDevices, and the
        // third call returns the first one.
        return bleDeviceMap.getOrPut(rxBleDevice.macAddress) {
            BleDevice(rxBleDevice.bluetoothDevice, bleManagerComponent.bleDeviceEngine()).also {
                // The device's state subject replays its current value, so the relay first
                // receives DISCONNECTED for a new device.
                it.connectionStateObservable.subscribe(ConnectionStateConsumer(it, this, rxBleDevice), OnDeviceFoundErrorLogger)
            }
        }
    }

    class DurationScanObservable(
        val ble: BleManagerRxAndroidBle,
        private val scanDuration: Long,
        private val bleScanSettings: BleScanSettings,
        private val bleScanFilters: Array<BleScanFilter>
    ) : Observable<List<BleDevice>>() {

        /**
         * Filled across the whole scan, so each emission can carry every distinct device seen so
         * far.
         */
        val bleDeviceList = ArrayList<BleDevice>()

        var completed = false

        private var scanDisposable: Disposable? = null

        override fun subscribeActual(observer: Observer<in List<BleDevice>>) {
            // Disposing this handle is how a caller stops the scan before its duration ends.
            observer.onSubscribe(Disposables.fromAction(ScanStopAction(this)))
            scanDisposable = ble.rxBleClient.scanBleDevices(
                    BleScanOptionsConverterRx.convertScanSettings(bleScanSettings),
                    *BleScanOptionsConverterRx.convertScanFilters(bleScanFilters))
                    .take(scanDuration, TimeUnit.MILLISECONDS)
                    .subscribe(DurationScanNextConsumer(this, observer),
                            DurationScanErrorConsumer(this, observer),
                            DurationScanCompleteAction(this, observer))
        }

        /**
         * Does nothing before the scan has started.
         */
        fun stopScan() {
            scanDisposable?.dispose()
        }
    }

    companion object {
        const val TAG = "BleManagerRxAndroidBle"
    }
}
