/*
 * Callback receiving one handle to release; it is declared as able to throw InternalException.
 */
package dev.ipf.marmotkit

internal fun interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    @Throws(InternalException::class)
    fun callback(handle: Long)
}
