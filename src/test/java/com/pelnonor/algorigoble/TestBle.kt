/*
 * Shared by both test classes: start prepares Robolectric's Bluetooth and initializes a new
 * component, found turns an address into a BleDevice through onDeviceFound, and waitUntil polls a
 * condition with a timeout.
 */
package com.pelnonor.algorigoble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import com.pelnonor.algorigoble.rxandroidble.BleManagerRxAndroidBle
import com.polidea.rxandroidble2.RxBleClient
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Robolectric's Bluetooth made ready for RxAndroidBle, and the library started on it. */
object TestBle {

    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        // Grants the scan, connect and fine-location permissions, then enables the adapter and
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // Called by every setUp, so each test gets a new component and, on first getInstance, a
        // new manager.
        BleManager.initialize(app)
        return app
    }

    /** A device as a scan gives it to the manager. */
    fun found(address: String): BleDevice {
        val manager = BleManager.getInstance() as BleManagerRxAndroidBle
        // A separate RxBleClient is used only to build the RxBleDevice for the address; the !!
        // holds because getOrPut always yields a device.
        return manager.onDeviceFound(RxBleClient.create(RuntimeEnvironment.getApplication()).getBleDevice(address))!!
    }

    /**
     * Polls every 10 ms and fails the test with "timed out" once 5 seconds have passed.
     */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
}
