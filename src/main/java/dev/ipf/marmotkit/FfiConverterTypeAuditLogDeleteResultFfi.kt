/*
 * Reads and writes AuditLogDeleteResultFfi, whose only field is the stillRecording boolean, so its
 * encoding and size are those of FfiConverterBoolean.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAuditLogDeleteResultFfi : FfiConverterRustBuffer<AuditLogDeleteResultFfi> {
    override fun read(buf: ByteBuffer): AuditLogDeleteResultFfi {
        return AuditLogDeleteResultFfi(
            stillRecording = FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: AuditLogDeleteResultFfi) = (
            FfiConverterBoolean.allocationSize(value.stillRecording)
    )

    /**
     * Write hands everything to the boolean converter, so read must take the same bytes.
     */
    override fun write(value: AuditLogDeleteResultFfi, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.stillRecording, buf)
    }
}
