/*
 * Wires the library together: the module holds the Context and builds both the RxAndroidBle-based
 * manager and the GATT engine from it.
 */
package com.pelnonor.algorigoble

import android.content.Context
import com.pelnonor.algorigoble.impl.BleDeviceEngineImpl
import com.pelnonor.algorigoble.rxandroidble.BleManagerRxAndroidBle
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * DaggerBleManagerComponent implements this: one BleManager for the component, a new
 * BleDeviceEngine on every call.
 */
@Singleton
@Component(modules = [BleManagerComponent.BleManagerModule::class])
interface BleManagerComponent {

    fun bleManager(): BleManager

    fun bleDeviceEngine(): BleDeviceEngine

    @Module
    class BleManagerModule(private val context: Context) {

        /**
         * The Singleton scope ties the manager to the component, so calling initialize again
         * builds a new component and with it a new manager.
         */
        @Provides
        @Singleton
        fun providesBleManager(): BleManager {
            return BleManagerRxAndroidBle(context)
        }

        @Provides
        fun providesBleDeviceEngine(): BleDeviceEngine {
            return BleDeviceEngineImpl(context)
        }
    }
}
