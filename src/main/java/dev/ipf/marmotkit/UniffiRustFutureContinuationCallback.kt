/*
 * JNA callback that receives a Long data value and a byte poll result.
 */
package dev.ipf.marmotkit

import com.sun.jna.Callback

internal fun interface UniffiRustFutureContinuationCallback : Callback {
    @Throws(InternalException::class)
    fun callback(
        `data`: Long,
        `pollResult`: Byte,
    )
}
