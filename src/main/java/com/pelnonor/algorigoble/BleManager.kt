/*
 * Entry point to the library: initialize builds the Dagger component from a Context, and
 * getInstance returns that component's single BleManager. Calling getInstance first fails, because
 * the lateinit component is still unset.
 */
package com.pelnonor.algorigoble

import android.content.Context
import io.reactivex.Observable

abstract class BleManager {

    /**
     * Tags a state change with the device it came from, for the manager-wide stream.
     */
    data class ConnectionStateData(val bleDevice: BleDevice, val connectionState: BleDevice.ConnectionState)

    abstract val connectionStateObservable: Observable<ConnectionStateData>

    abstract fun scanObservable(scanDuration: Long, bleScanSettings: BleScanSettings, vararg bleScanFilters: BleScanFilter): Observable<List<BleDevice>>

    companion object {
        internal lateinit var bleManagerComponent: BleManagerComponent

        @JvmStatic
        fun initialize(context: Context) {
            bleManagerComponent = DaggerBleManagerComponent.builder()
                    .bleManagerModule(BleManagerComponent.BleManagerModule(context))
                    .build()
        }

        @JvmStatic
        fun getInstance(): BleManager {
            return bleManagerComponent.bleManager()
        }
    }
}
