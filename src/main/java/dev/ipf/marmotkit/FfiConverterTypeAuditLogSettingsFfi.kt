/*
 * Reads and writes AuditLogSettingsFfi as an enabled boolean followed by the audit data mode,
 * which FfiConverterTypeAuditDataModeFfi always encodes in four bytes.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAuditLogSettingsFfi : FfiConverterRustBuffer<AuditLogSettingsFfi> {
    override fun read(buf: ByteBuffer): AuditLogSettingsFfi {
        return AuditLogSettingsFfi(
            enabled = FfiConverterBoolean.read(buf),
            dataMode = FfiConverterTypeAuditDataModeFfi.read(buf),
        )
    }

    /**
     * The size is the boolean's size plus 4 for the data mode.
     */
    override fun allocationSize(value: AuditLogSettingsFfi) = (
            FfiConverterBoolean.allocationSize(value.enabled) +
            FfiConverterTypeAuditDataModeFfi.allocationSize(value.dataMode)
    )

    override fun write(value: AuditLogSettingsFfi, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.enabled, buf)
            FfiConverterTypeAuditDataModeFfi.write(value.dataMode, buf)
    }
}
