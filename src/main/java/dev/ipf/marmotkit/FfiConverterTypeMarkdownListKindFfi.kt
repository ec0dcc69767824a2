package dev.ipf.marmotkit

import java.nio.ByteBuffer

/**
 * Tag 1 is Bullet, followed by its marker string. Tag 2 is Ordered, followed by start and then
 * delimiter. Any other tag throws rather than picking a variant.
 */
public object FfiConverterTypeMarkdownListKindFfi : FfiConverterRustBuffer<MarkdownListKindFfi> {
    override fun read(buf: ByteBuffer): MarkdownListKindFfi {
        return when(buf.getInt()) {
            1 -> MarkdownListKindFfi.Bullet(
                FfiConverterString.read(buf),
                )
            
            // start is read before delimiter, matching write. Swapping the order on one side would
            // misread the UInt's bytes as part of the string.
            2 -> MarkdownListKindFfi.Ordered(
                FfiConverterUInt.read(buf),
                FfiConverterString.read(buf),
                )
            
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Bullet needs 4 bytes plus the marker's encoded size. Ordered needs 4 plus the UInt's size
     * plus the delimiter's encoded size.
     */
    override fun allocationSize(value: MarkdownListKindFfi): ULong {
        return when(value) {
            is MarkdownListKindFfi.Bullet -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`marker`)
            )
            is MarkdownListKindFfi.Ordered -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterUInt.allocationSize(value.`start`)
                + FfiConverterString.allocationSize(value.`delimiter`)
            )
        }
    }

    override fun write(value: MarkdownListKindFfi, buf: ByteBuffer) {
        when(value) {
            is MarkdownListKindFfi.Bullet -> {
                buf.putInt(1)
                FfiConverterString.write(value.`marker`, buf)
                Unit
            }
            is MarkdownListKindFfi.Ordered -> {
                buf.putInt(2)
                FfiConverterUInt.write(value.`start`, buf)
                FfiConverterString.write(value.`delimiter`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression which will fail to compile if new values are added */ }
    }


}
