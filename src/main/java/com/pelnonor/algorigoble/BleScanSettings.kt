/*
 * Library-level scan options, converted by BleScanOptionsConverterRx when a scan starts. The
 * defaults are low-power scanning that reports every matching advertisement.
 */
package com.pelnonor.algorigoble

data class BleScanSettings(
    val scanMode: ScanMode = ScanMode.SCAN_MODE_LOW_POWER,
    val callbackType: CallbackType = CallbackType.CALLBACK_TYPE_ALL_MATCHES
) {

    enum class ScanMode {
        SCAN_MODE_OPPORTUNISTIC, SCAN_MODE_LOW_POWER, SCAN_MODE_BALANCED, SCAN_MODE_LOW_LATENCY
    }

    enum class CallbackType {
        CALLBACK_TYPE_ALL_MATCHES, CALLBACK_TYPE_FIRST_MATCH, CALLBACK_TYPE_MATCH_LOST
    }
}
