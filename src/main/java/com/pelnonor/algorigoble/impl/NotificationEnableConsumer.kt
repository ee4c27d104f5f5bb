package com.pelnonor.algorigoble.impl

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID
import kotlin.jvm.internal.Ref

internal class NotificationEnableConsumer(private val subject: BehaviorSubject<ByteArray>,
                                          private val engine: BleDeviceEngineImpl,
                                          private val characteristicUuid: UUID,
                                          private val isFirst: Ref.BooleanRef) : Consumer<Disposable> {

    override fun accept(it: Disposable) {
        // The flag is cleared on first use, so processNotificationEnableData runs once until
        // NotificationDisableAction sets the flag again, not once per subscription.
        if (isFirst.element) {
            isFirst.element = false
            engine.processNotificationEnableData(characteristicUuid, subject)
        }
    }

}
