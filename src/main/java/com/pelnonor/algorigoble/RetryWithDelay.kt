package com.pelnonor.algorigoble

import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

/**
 * For retryWhen: an error of one of the listed classes is retried after retryDelayMillis, at most
 * maxRetries times; any other error, or one past the limit, goes on downstream.
 */
class RetryWithDelay(
    private val maxRetries: Int,
    private val retryDelayMillis: Long,
    private vararg val retryErrors: KClass<out Throwable>
) : Function<Flowable<Throwable>, Publisher<*>> {

    override fun apply(errors: Flowable<Throwable>): Publisher<*> {
        // One counter per subscription, never reset; with maxRetries 5 the sixth listed error goes
        // downstream.
        var retryCount = 0
        return errors.flatMap { error ->
            if (retryErrors.any { it.isInstance(error) } && ++retryCount <= maxRetries) {
                Flowable.timer(retryDelayMillis, TimeUnit.MILLISECONDS)
            } else {
                Flowable.error<Long>(error)
            }
        }
    }
}
