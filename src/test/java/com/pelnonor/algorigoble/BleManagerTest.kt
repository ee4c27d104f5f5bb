/*
 * Robolectric tests for the manager side: one manager per component and one engine per device, a
 * scan fed by hand through the shadow scanner's callback, disposal stopping the scanner,
 * connection states reaching the manager, and the global error handler installed at construction.
 */
package com.pelnonor.algorigoble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.pelnonor.algorigoble.rxandroidble.InitializeErrorHandler
import com.polidea.rxandroidble2.exceptions.BleException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BleManagerTest {

    /**
     * A getter, so each use reads the shadow of the current adapter's scanner.
     */
    private val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    @Before
    fun setUp() {
        TestBle.start()
    }

    @Test
    fun startGivesOneManagerAndAnEngineForEachDevice() {
        // Both calls reach the same component, so they return one instance.
        assertSame(BleManager.getInstance(), BleManager.getInstance())
        val first = TestBle.found("00:11:22:33:44:01")
        val second = TestBle.found("00:11:22:33:44:02")
        // A repeated address returns the cached device.
        assertSame(first, TestBle.found("00:11:22:33:44:01"))
        first.connect()
        assertEquals(BleDevice.ConnectionState.CONNECTING, first.connectionStateObservable.blockingFirst())
        // Each device has its own engine, so connecting the first leaves the second DISCONNECTED.
        assertEquals(BleDevice.ConnectionState.DISCONNECTED, second.connectionStateObservable.blockingFirst())
        // Without the module set, Dagger's builder throws, since the module has no default
        // constructor.
        assertThrows(IllegalStateException::class.java) { DaggerBleManagerComponent.builder().build() }
    }

    @Test
    fun scanEmitsEachDeviceOnceAndCompletesAfterItsDuration() {
        // A 2000 ms scan with default settings and no filters.
        val observer = BleManager.getInstance().scanObservable(2000, BleScanSettings()).test()
        TestBle.waitUntil { scanner.scanCallbacks.isNotEmpty() }
        val callback = scanner.scanCallbacks.first()
        // The address ending 01 is sighted twice: the repeat still emits a list but adds no
        // device, giving three lists whose last one holds two devices.
        for (address in listOf("00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:01")) {
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -50, 0))
        }
        observer.await(5, TimeUnit.SECONDS)
        observer.assertComplete().assertValueCount(3)
        assertEquals(listOf("00:11:22:33:44:01", "00:11:22:33:44:02"), observer.values().last().map { it.macAddress })
        // Completion through take also stops the platform scan.
        TestBle.waitUntil { scanner.scanCallbacks.isEmpty() }
    }

    @Test
    fun disposingTheScanStopsTheScanner() {
        val observer = BleManager.getInstance().scanObservable(60_000, BleScanSettings()).test()
        TestBle.waitUntil { scanner.scanCallbacks.isNotEmpty() }
        // Disposing well before the 60-second duration stops the scanner early.
        observer.dispose()
        TestBle.waitUntil { scanner.scanCallbacks.isEmpty() }
    }

    @Test
    fun connectionStateChangesReachTheManager() {
        val observer = BleManager.getInstance().connectionStateObservable.test()
        val device = TestBle.found("00:11:22:33:44:03")
        device.connect()
        // DISCONNECTED comes first because the device's state subject replays its initial value to
        // the relay's subscription; CONNECTING then follows from connect.
        observer.assertValues(
                BleManager.ConnectionStateData(device, BleDevice.ConnectionState.DISCONNECTED),
                BleManager.ConnectionStateData(device, BleDevice.ConnectionState.CONNECTING))
    }

    @Test
    fun errorHandlerSwallowsOnlyUndeliverableBleErrors() {
        // setUp built a fresh component but no manager yet, so the getInstance below constructs
        // one and its init installs the handler again.
        RxJavaPlugins.setErrorHandler(null)
        BleManager.getInstance()
        assertSame(InitializeErrorHandler, RxJavaPlugins.getErrorHandler())
        // An undeliverable BleException is swallowed; anything else is rethrown, wrapped or not.
        InitializeErrorHandler.accept(UndeliverableException(BleException()))
        assertThrows(UndeliverableException::class.java) {
            InitializeErrorHandler.accept(UndeliverableException(IllegalStateException()))
        }
        assertThrows(IllegalStateException::class.java) { InitializeErrorHandler.accept(IllegalStateException()) }
    }
}
