/*
 * Robolectric tests for BleDevice backed by the real BleDeviceEngineImpl. setUp starts the
 * library, gets a device the way a scan would, connects it, and gives the shadow GATT one service
 * to discover. That service holds two characteristics, one with the CCC descriptor and one
 * without. Each test fires the connection with notifyConnection, then checks the state sequence,
 * write echoes, reads, refused and unknown writes, and the turning on, sharing and turning off of
 * notifications and indications. The descriptor's stored value shows what the engine last wrote.
 */
package com.pelnonor.algorigoble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import com.pelnonor.algorigoble.impl.BleDeviceEngineImpl
import io.reactivex.Observable
import io.reactivex.Single
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class BleDeviceTest {

    private val address = "00:11:22:33:44:55"
    private val characteristicUuid = UUID.fromString("0000aaa1-0000-1000-8000-00805f9b34fb")
    /**
     * Sits in the same service but has no descriptor, for the failure case.
     */
    private val bareUuid = UUID.fromString("0000aaa2-0000-1000-8000-00805f9b34fb")
    // 0x3e: read, write, notify and indicate; 0x11: read and write permitted
    private val characteristic = BluetoothGattCharacteristic(characteristicUuid, 0x3e, 0x11)
    /**
     * The CCC descriptor; its value is how the tests see what the engine last wrote.
     */
    private val descriptor = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0x10)
    private lateinit var device: BleDevice
    private lateinit var gatt: BluetoothGatt

    @Before
    fun setUp() {
        TestBle.start()
        characteristic.addDescriptor(descriptor)
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        service.addCharacteristic(BluetoothGattCharacteristic(bareUuid, 0x3e, 0x11))
        // The device comes through onDeviceFound, so it runs on the library's own engine.
        device = TestBle.found(address)
        device.connect()
        // The engine's BluetoothGatt, taken from the shadow device after connect so tests can
        // drive its callbacks.
        gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).bluetoothGatts.last()
        // Added after connect but before notifyConnection, so discovery in every test finds it.
        shadowOf(gatt).addDiscoverableService(service)
    }

    /**
     * Bounds every blocking result at five seconds, so a lost callback fails the test instead of
     * hanging it.
     */
    private fun Single<ByteArray>.get() = timeout(5, TimeUnit.SECONDS).blockingGet()

    /**
     * Simulates the device pushing a one-byte value into the engine's onCharacteristicChanged.
     */
    private fun notify(value: Int) {
        characteristic.value = byteArrayOf(value.toByte())
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
    }

    /** Once all observers have left and it is turned off, a new observer turns it on again and gets values. */
    private fun assertEnabledAgain(stream: Observable<ByteArray>, enabled: ByteArray) {
        // The disable write goes through the queue, so the test waits for it.
        TestBle.waitUntil { descriptor.value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) }
        val again = stream.test()
        TestBle.waitUntil { descriptor.value.contentEquals(enabled) }
        notify(8)
        // The value is checked at index 1, because the shared subject first replays the last value
        // sent before, 5 or 6.
        again.assertValueAt(1) { it.contentEquals(byteArrayOf(8)) }
    }

    @Test
    fun connectAndDisconnect() {
        // Subscribed after connect in setUp, so the replayed first value is CONNECTING.
        val states = device.connectionStateObservable.test()
        // Drives connection and service discovery, giving CONNECTED. disconnect then emits
        // DISCONNECTING, and the test expects DISCONNECTED to follow at once.
        shadowOf(gatt).notifyConnection(address)
        device.disconnect()
        states.assertValues(BleDevice.ConnectionState.CONNECTING, BleDevice.ConnectionState.CONNECTED,
                BleDevice.ConnectionState.DISCONNECTING, BleDevice.ConnectionState.DISCONNECTED)
    }

    @Test
    fun writesGiveBackTheirValuesAndReadGivesTheCharacteristics() {
        shadowOf(gatt).notifyConnection(address)
        // Each write gives back the value onCharacteristicWrite reports, here the bytes just
        // written.
        assertArrayEquals(byteArrayOf(1), device.writeCharacteristic(characteristicUuid, byteArrayOf(1)).get())
        assertArrayEquals(byteArrayOf(2), device.writeCharacteristic(characteristicUuid, byteArrayOf(2)).get())
        // Set directly on the shared object, so onCharacteristicRead reports 7.
        characteristic.value = byteArrayOf(7)
        assertArrayEquals(byteArrayOf(7), device.readCharacteristic(characteristicUuid).get())
    }

    @Test
    fun refusedWriteIsRetriedThenFails() {
        shadowOf(gatt).notifyConnection(address)
        // Makes every write request fail, so each attempt ends in CommunicationError.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        val start = System.currentTimeMillis()
        device.writeCharacteristic(characteristicUuid, byteArrayOf(1)).test().awaitDone(10, TimeUnit.SECONDS)
                .assertError { it.cause is BleDeviceEngineImpl.CommunicationError }
        // five retries, each after 500 ms
        assertTrue(System.currentTimeMillis() - start >= 2500)
    }

    @Test
    fun writeToAnUnknownCharacteristicFails() {
        shadowOf(gatt).notifyConnection(address)
        // A random UUID matches no discovered characteristic, so the lookup in process fails.
        device.writeCharacteristic(UUID.randomUUID(), byteArrayOf(1)).test()
                .awaitDone(5, TimeUnit.SECONDS).assertError(Exception::class.java)
    }

    @Test
    fun retryWithDelayGivesUpAtOnceOnAnUnlistedError() {
        // A 60-second delay checked within one second: passing shows that the IOException, which
        // is not in the retry list, failed at once.
        Single.error<Int>(IOException()).retryWhen(RetryWithDelay(5, 60_000, TimeoutException::class)).test()
                .awaitDone(1, TimeUnit.SECONDS).assertError(IOException::class.java)
    }

    @Test
    fun notificationIsSharedDisabledByTheLastObserverAndEnabledByTheNext() {
        shadowOf(gatt).notifyConnection(address)
        val notifications = device.setupNotification(characteristicUuid)
        val first = notifications.test()
        // The enable write lands through the queue and callback, so the test waits for its value.
        TestBle.waitUntil { descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) }
        descriptor.value = byteArrayOf() // stays so while nothing else is written
        val second = notifications.test()
        notify(5)
        // Both observers see the same value because they share one subject.
        first.assertValue { it.contentEquals(byteArrayOf(5)) }
        second.assertValue { it.contentEquals(byteArrayOf(5)) }
        first.dispose()
        // Still empty: neither the second subscription nor the first dispose wrote the descriptor
        // while another observer remained.
        assertArrayEquals(byteArrayOf(), descriptor.value)
        // The last observer leaving should write the disable value, which assertEnabledAgain waits
        // for.
        second.dispose()
        assertEnabledAgain(notifications, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    }

    @Test
    fun indicationIsEnabledAndDeliversAgainAfterAllLeave() {
        shadowOf(gatt).notifyConnection(address)
        val indications = device.setupIndication(characteristicUuid)
        val observer = indications.test()
        // The indication enable value, not the notification one, is written for this stream.
        TestBle.waitUntil { descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) }
        notify(6)
        observer.assertValue { it.contentEquals(byteArrayOf(6)) }
        observer.dispose()
        assertEnabledAgain(indications, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
    }

    @Test
    fun notificationWithoutItsDescriptorEndsInAnError() {
        shadowOf(gatt).notifyConnection(address)
        // bareUuid has no descriptor, so writeDescriptorInner returns false, and the enable
        // write's error reaches the observer through the subject subscribed in pushDescripter.
        device.setupNotification(bareUuid).test().awaitDone(10, TimeUnit.SECONDS)
                .assertError { it.cause is BleDeviceEngineImpl.CommunicationError }
    }
}
