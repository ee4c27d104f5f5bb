package com.pelnonor.algorigoble.impl

import io.reactivex.functions.Action
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID
import kotlin.jvm.internal.Ref

internal class NotificationDisableAction(private val subject: BehaviorSubject<ByteArray>,
                                         private val engine: BleDeviceEngineImpl,
                                         private val characteristicUuid: UUID,
                                         private val isFirst: Ref.BooleanRef) : Action {

    override fun run() {
        // Only the last observer to leave turns notification off, and the next one to come turns it on
        // again. While others remain subscribed, notification stays enabled.
        if (!subject.hasObservers()) {
            isFirst.element = true
            engine.disableNotification(characteristicUuid)
        }
    }

}
