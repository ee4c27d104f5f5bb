/*
 * Wraps a Kotlin lambda as a Callable, running it on each call.
 */
package com.pelnonor.algorigoble.impl

import java.util.concurrent.Callable

internal class CallableAdapter(private val function: () -> Any?) : Callable<Any?> {

    override fun call(): Any? {
        return function()
    }

}
