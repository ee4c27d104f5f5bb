/*
 * Drives one device's GATT link through the platform callback API and turns each callback into an
 * Rx emission. Every request becomes a PushData wrapped in a Callable on a queue held in the
 * companion object. Its BehaviorSubject is found by characteristic UUID in characteristicMap when
 * onCharacteristicRead, onCharacteristicWrite or onDescriptorWrite fires. Notification and
 * indication observers share one subject per UUID in notificationMap, fed by
 * onCharacteristicChanged; turning them on or off queues a descriptor write. Connection state
 * flows through its own BehaviorSubject, driven by connect, disconnect and the connection
 * callbacks.
 */
package com.pelnonor.algorigoble.impl

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.pelnonor.algorigoble.BleDevice
import com.pelnonor.algorigoble.BleDeviceEngine
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * One device's GATT connection. Its reads and writes go through one queue shared by all engines, so
 * each GATT operation waits for the one before it.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
internal class BleDeviceEngineImpl(private val context: Context) : BluetoothGattCallback(), BleDeviceEngine {

    /**
     * Thrown in process when gatt.readCharacteristic returns false. The tests also expect it as
     * the cause when a write or descriptor write cannot start.
     */
    class CommunicationError : Exception()

    /**
     * A queued request: the characteristic it targets and the subject that receives its result.
     * The two write kinds also carry the bytes to write.
     */
    sealed class PushData(val subject: BehaviorSubject<ByteArray>, val characteristicUuid: UUID) {
        class ReadCharacteristicData(subject: BehaviorSubject<ByteArray>, characteristicUuid: UUID) : PushData(subject, characteristicUuid)
        class WriteCharacteristicData(subject: BehaviorSubject<ByteArray>, characteristicUuid: UUID, val value: ByteArray) : PushData(subject, characteristicUuid)
        class WriteDescripterData(subject: BehaviorSubject<ByteArray>, characteristicUuid: UUID, val value: ByteArray) : PushData(subject, characteristicUuid)
    }

    /**
     * Set by connect and cleared on disconnection. Operations dereference it with !!, so a
     * connection must be up when a queued operation runs.
     */
    private var gatt: BluetoothGatt? = null

    /**
     * As a BehaviorSubject it replays the latest state to each new subscriber, so subscribing
     * after connect first yields CONNECTING.
     */
    private val connectionStateSubject = BehaviorSubject.createDefault(BleDevice.ConnectionState.DISCONNECTED)

    /** Read, written and descriptor values, by characteristic UUID, for the operation waiting on them. */
    val characteristicMap = ConcurrentHashMap<UUID, BehaviorSubject<ByteArray>>()

    /** Notified and indicated values, by characteristic UUID, while someone observes them. */
    private val notificationMap = ConcurrentHashMap<UUID, BehaviorSubject<ByteArray>>()

    override val connectionStateObservable: Observable<BleDevice.ConnectionState>
        get() = connectionStateSubject

    /**
     * CONNECTING is emitted before connectGatt, so subscribers see it before any callback.
     * autoConnect is false, so this is a direct attempt; CONNECTED follows only after service
     * discovery.
     */
    override fun connect(bluetoothDevice: BluetoothDevice) {
        connectionStateSubject.onNext(BleDevice.ConnectionState.CONNECTING)
        gatt = bluetoothDevice.connectGatt(context, false, this)
    }

    /**
     * DISCONNECTING is emitted even when gatt is null; DISCONNECTED comes only from
     * onConnectionStateChange.
     */
    override fun disconnect() {
        connectionStateSubject.onNext(BleDevice.ConnectionState.DISCONNECTING)
        gatt?.disconnect()
    }

    /**
     * The request is queued at call time, not when the Single is subscribed. A BehaviorSubject
     * keeps a result that arrives before subscription, and firstOrError takes just that first
     * value.
     */
    override fun readCharacteristic(characteristicUuid: UUID): Single<ByteArray> {
        val subject = BehaviorSubject.create<ByteArray>()
        push(PushData.ReadCharacteristicData(subject, characteristicUuid))
        return subject.firstOrError()
    }

    /**
     * Same shape as readCharacteristic. The Single gives back whatever value onCharacteristicWrite
     * reports for the characteristic.
     */
    override fun writeCharacteristic(characteristicUuid: UUID, value: ByteArray): Single<ByteArray> {
        val subject = BehaviorSubject.create<ByteArray>()
        push(PushData.WriteCharacteristicData(subject, characteristicUuid, value))
        return subject.firstOrError()
    }

    /**
     * getOrPut hands every stream for a UUID the same subject, so observers share values and each
     * one gets the latest value on subscribe. A new isFirst flag is made per call and given to
     * both the enable and disable hooks, so each Observable returned here has one flag of its own.
     */
    override fun setupNotification(characteristicUuid: UUID): Observable<ByteArray> {
        val subject = notificationMap.getOrPut(characteristicUuid) { BehaviorSubject.create() }
        val isFirst = Ref.BooleanRef().apply { element = true }
        return subject.doOnSubscribe(NotificationEnableConsumer(subject, this, characteristicUuid, isFirst))
                .doFinally(NotificationDisableAction(subject, this, characteristicUuid, isFirst))
    }

    /**
     * Uses the same notificationMap as setupNotification, so a notification stream and an
     * indication stream on one UUID share a subject.
     */
    override fun setupIndication(characteristicUuid: UUID): Observable<ByteArray> {
        val subject = notificationMap.getOrPut(characteristicUuid) { BehaviorSubject.create() }
        val isFirst = Ref.BooleanRef().apply { element = true }
        return subject.doOnSubscribe(IndicationEnableConsumer(subject, this, characteristicUuid, isFirst))
                .doFinally(IndicationDisableAction(subject, this, characteristicUuid, isFirst))
    }

    /**
     * Puts the subject back in the map, since disableNotification removes it, then queues the
     * descriptor write that turns notifications on.
     */
    fun processNotificationEnableData(characteristicUuid: UUID, subject: BehaviorSubject<ByteArray>) {
        notificationMap[characteristicUuid] = subject
        pushDescripter(characteristicUuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, subject)
    }

    /**
     * Same as processNotificationEnableData, but writes the indication enable value.
     */
    fun processIndicationEnableData(characteristicUuid: UUID, subject: BehaviorSubject<ByteArray>) {
        notificationMap[characteristicUuid] = subject
        pushDescripter(characteristicUuid, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, subject)
    }

    /**
     * Removing the subject first means later onCharacteristicChanged calls for this UUID are
     * dropped, and the next setup call creates a new subject. No subject is passed, so a failed
     * disable write reaches no observer.
     */
    fun disableNotification(characteristicUuid: UUID) {
        notificationMap.remove(characteristicUuid)
        pushDescripter(characteristicUuid, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, null)
    }

    /**
     * Indications are turned off exactly as notifications are, with the same disable value and map
     * removal.
     */
    fun disableIndication(characteristicUuid: UUID) {
        disableNotification(characteristicUuid)
    }

    /**
     * Queues a write of the CCC descriptor; only its failure reaches the observed subject, so the
     * descriptor's value is never taken for a notified one.
     */
    private fun pushDescripter(characteristicUuid: UUID, value: ByteArray, subject: BehaviorSubject<ByteArray>?) {
        val pushData = PushData.WriteDescripterData(BehaviorSubject.create(), characteristicUuid, value)
        // The subscription is made before push, because push may run the operation at once on this
        // thread, and an error raised then must still be forwarded.
        subject?.also { pushData.subject.subscribe({}, it::onError) }
        push(pushData)
    }

    /**
     * Older platform write: the value is set on the characteristic object, and the Boolean says
     * only whether the write was started.
     */
    fun writeCharacteristicInner(characteristic: BluetoothGattCharacteristic, value: ByteArray): Boolean {
        characteristic.value = value
        return gatt!!.writeCharacteristic(characteristic)
    }

    /**
     * Returns false without any platform call when the characteristic has no CCC descriptor. Local
     * delivery is switched on for any value other than the disable value, so both enable values
     * turn it on.
     */
    fun writeDescriptorInner(characteristic: BluetoothGattCharacteristic, value: ByteArray): Boolean {
        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return false
        gatt!!.setCharacteristicNotification(characteristic, !value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
        descriptor.value = value
        return gatt!!.writeDescriptor(descriptor)
    }

    /**
     * The first push while idle sets pushing and starts the queue on the caller's thread. Later
     * pushes only enqueue until doPush finds the queue empty. Example: three reads in a row start
     * the first at once and leave two queued.
     */
    private fun push(pushData: PushData) {
        synchronized(pushQueue) {
            pushQueue.add(CallableAdapter { process(pushData) })
            if (pushing) {
                return
            }
            pushing = true
        }
        doPush()
    }

    /** Runs one queued operation; its *Action calls doPush again when it ends. */
    private fun process(pushData: PushData) {
        // The lookup runs lazily on subscribe, across every discovered service. An unknown UUID
        // makes first throw, and that error travels down this request's chain instead of escaping
        // process.
        val characteristic = Single.fromCallable {
            gatt!!.services.flatMap { it.characteristics }.first { it.uuid == pushData.characteristicUuid }
        }
        when (pushData) {
            is PushData.ReadCharacteristicData -> characteristic
                    .flatMap {
                        // Registered before the platform call, so onCharacteristicRead finds the
                        // subject however soon it fires; a later read on the same UUID replaces
                        // it.
                        characteristicMap[pushData.characteristicUuid] = pushData.subject
                        // false means the read was not started, so no callback will fill the
                        // subject; throwing ends this request instead of leaving it waiting.
                        if (!gatt!!.readCharacteristic(it)) {
                            throw CommunicationError()
                        }
                        // Completes once the callback emits. The doFinally below runs after
                        // success, error or dispose alike.
                        pushData.subject.firstOrError()
                    }
                    .doFinally(ReadCharacteristicAction)
                    .subscribe({}, ReadCharacteristicErrorConsumer(pushData))
            is PushData.WriteCharacteristicData -> characteristic
                    .flatMap(WriteCharacteristicFunction(this, pushData))
                    .doFinally(WriteCharacteristicAction)
                    .subscribe(WriteCharacteristicValueConsumer(pushData), WriteCharacteristicErrorConsumer(pushData))
            is PushData.WriteDescripterData -> characteristic
                    .flatMap(WriteDescripterFunction(this, pushData))
                    .doFinally(WriteDescriptorAction)
                    .subscribe(WriteDescripterValueConsumer(pushData), WriteDescripterErrorConsumer(pushData))
        }
    }

    /**
     * Connecting goes on to service discovery, and CONNECTED is emitted only after it, so process
     * can find characteristics. On disconnection gatt is closed and nulled before DISCONNECTED
     * goes out. Other states are ignored.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            gatt.close()
            this.gatt = null
            connectionStateSubject.onNext(BleDevice.ConnectionState.DISCONNECTED)
        }
    }

    /**
     * CONNECTED is emitted only once services are known, because process looks characteristics up
     * among them.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        connectionStateSubject.onNext(BleDevice.ConnectionState.CONNECTED)
    }

    /**
     * Routed by characteristic UUID alone. The subject stays in the map after use, until the next
     * request on that UUID replaces it.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        characteristicMap[characteristic.uuid]?.onNext(characteristic.value)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        characteristicMap[characteristic.uuid]?.onNext(characteristic.value)
    }

    /**
     * Looked up under the owning characteristic's UUID, the same key that reads and writes use.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        characteristicMap[descriptor.characteristic.uuid]?.onNext(descriptor.value)
    }

    /**
     * One fan-out point for notifications and indications alike; values for a UUID with no entry
     * are dropped.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        notificationMap[characteristic.uuid]?.onNext(characteristic.value)
    }

    companion object {
        const val TAG = "BleDeviceEngineImpl"

        val TIMEOUT_UNIT = TimeUnit.MILLISECONDS

        /**
         * Standard UUID of the client characteristic configuration descriptor; writing it turns a
         * characteristic's notifications or indications on and off.
         */
        private val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Held in the companion object, so one queue and one pushing flag serve every engine
         * instance; both are only touched while holding the queue's monitor.
         */
        private val pushQueue = ArrayDeque<Callable<Any?>>()

        /**
         * True from the push that starts the queue until doPush polls it empty.
         */
        private var pushing = false

        /**
         * The next operation is taken under the lock but called outside it, so the lock is not
         * held while an operation runs. An empty poll clears pushing, so the next push starts the
         * queue again.
         */
        fun doPush() {
            val next = synchronized(pushQueue) {
                pushQueue.poll().also { pushing = it != null }
            }
            next?.call()
        }
    }
}
