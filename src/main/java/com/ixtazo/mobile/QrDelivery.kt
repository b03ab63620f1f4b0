/*
 * Lets exactly one caller through: accept returns true only the first time, even across threads.
 */
package com.ixtazo.mobile

import java.util.concurrent.atomic.AtomicBoolean

class QrDelivery {
    private val delivered = AtomicBoolean(false)

    fun accept() = delivered.compareAndSet(false, true)

    fun deliverIfActive(active: Boolean, consume: () -> Unit) = if (active && accept()) consume().let { true } else false
}
