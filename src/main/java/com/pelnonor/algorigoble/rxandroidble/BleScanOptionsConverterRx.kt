/*
 * Translates the library's own scan settings and filters into RxAndroidBle ScanSettings and
 * ScanFilter objects. Each call builds fresh objects from its argument alone, with no shared state
 * between calls.
 */
package com.pelnonor.algorigoble.rxandroidble

import com.pelnonor.algorigoble.BleScanFilter
import com.pelnonor.algorigoble.BleScanSettings
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings

object BleScanOptionsConverterRx {
    /**
     * Each when is exhaustive over its enum, so adding a ScanMode or CallbackType constant stops
     * compilation here until it is mapped; every constant maps to the RxAndroidBle constant of the
     * same name.
     */
    fun convertScanSettings(scanOptions: BleScanSettings): ScanSettings {
        return ScanSettings.Builder()
            .setScanMode(
                when (scanOptions.scanMode) {
                    BleScanSettings.ScanMode.SCAN_MODE_OPPORTUNISTIC -> ScanSettings.SCAN_MODE_OPPORTUNISTIC
                    BleScanSettings.ScanMode.SCAN_MODE_LOW_POWER -> ScanSettings.SCAN_MODE_LOW_POWER
                    BleScanSettings.ScanMode.SCAN_MODE_BALANCED -> ScanSettings.SCAN_MODE_BALANCED
                    BleScanSettings.ScanMode.SCAN_MODE_LOW_LATENCY -> ScanSettings.SCAN_MODE_LOW_LATENCY
                }
            )
            .setCallbackType(
                when (scanOptions.callbackType) {
                    BleScanSettings.CallbackType.CALLBACK_TYPE_ALL_MATCHES -> ScanSettings.CALLBACK_TYPE_ALL_MATCHES
                    BleScanSettings.CallbackType.CALLBACK_TYPE_FIRST_MATCH -> ScanSettings.CALLBACK_TYPE_FIRST_MATCH
                    BleScanSettings.CallbackType.CALLBACK_TYPE_MATCH_LOST -> ScanSettings.CALLBACK_TYPE_MATCH_LOST
                }
            )
            .build()
    }

    /**
     * Produces one ScanFilter per input, in the same order; an empty array yields an empty array.
     */
    fun convertScanFilters(filters: Array<BleScanFilter>): Array<ScanFilter> {
        return filters.map {
            ScanFilter.Builder().apply {
                setDeviceName(it.deviceName)
                // The address is set only when present, so a filter with name "Thermo" and a null
                // address builds a ScanFilter that matches on the name alone.
                it.deviceAddress?.also {
                    setDeviceAddress(it)
                }
            }.build()
        }.toTypedArray()
    }
}
