/*
 * Moves a MediaLocatorFfi through a ByteBuffer as two strings, kind then value, and read consumes
 * them in the same order that write emits them.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMediaLocatorFfi : FfiConverterRustBuffer<MediaLocatorFfi> {
    override fun read(buf: ByteBuffer): MediaLocatorFfi {
        return MediaLocatorFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: MediaLocatorFfi) = (
            FfiConverterString.allocationSize(value.`kind`) +
            FfiConverterString.allocationSize(value.`value`)
    )

    /**
     * Both fields are strings, so swapping these two writes would not fail; kind and value would
     * silently trade places on read.
     */
    override fun write(value: MediaLocatorFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.`kind`, buf)
            FfiConverterString.write(value.`value`, buf)
    }
}
