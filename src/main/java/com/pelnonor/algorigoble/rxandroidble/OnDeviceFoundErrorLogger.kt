/*
 * Logs each received error with its stack trace at error level under the manager's TAG.
 */
package com.pelnonor.algorigoble.rxandroidble

import android.util.Log
import io.reactivex.functions.Consumer

object OnDeviceFoundErrorLogger : Consumer<Throwable> {

    override fun accept(it: Throwable) {
        Log.e(BleManagerRxAndroidBle.TAG, "", it)
    }
}
