/*
 * On a descriptor write error, removes the subject registered for that UUID from
 * characteristicMap.
 */
package com.pelnonor.algorigoble.impl

import io.reactivex.functions.Consumer

internal class WriteDescripterCleanup(private val owner: WriteDescripterFunction) : Consumer<Throwable> {

    override fun accept(it: Throwable) {
        owner.engine.characteristicMap.remove(owner.pushData.characteristicUuid)
    }

}
