/*
 * Criteria for matching scanned devices by name or address, both optional.
 */
package com.pelnonor.algorigoble

data class BleScanFilter(val deviceName: String? = null, val deviceAddress: String? = null)
