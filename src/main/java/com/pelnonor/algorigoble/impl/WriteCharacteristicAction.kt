/*
 * Stateless Action that, each time it runs, only calls the engine's static doPush.
 */
package com.pelnonor.algorigoble.impl

import io.reactivex.functions.Action

internal object WriteCharacteristicAction : Action {

    @Throws(Exception::class)
    override fun run() {
        BleDeviceEngineImpl.doPush()
    }

}
