package dev.ipf.marmotkit

import java.nio.ByteBuffer

/**
 * Encodes an inline node as a 4-byte Int tag from 1 to 13, followed by that variant's fields in
 * declaration order. read, allocationSize and write must agree on tag numbers and field order, or
 * every later value in the buffer is misread.
 */
public object FfiConverterTypeMarkdownInlineFfi : FfiConverterRustBuffer<MarkdownInlineFfi> {
    override fun read(buf: ByteBuffer): MarkdownInlineFfi {
        // The tag is read before any field, because the field layout depends on it. Any tag
        // outside 1..13 throws, since the layout of the bytes that follow would be unknown.
        return when(buf.getInt()) {
            1 -> MarkdownInlineFfi.Text(
                FfiConverterString.read(buf),
                )
            
            // SoftBreak and HardBreak carry no fields, so only the tag is consumed and the shared
            // object is returned.
            2 -> MarkdownInlineFfi.SoftBreak
            3 -> MarkdownInlineFfi.HardBreak
            4 -> MarkdownInlineFfi.Code(
                FfiConverterString.read(buf),
                )
            
            // Emph, Strong and Strikethrough hold child inlines, which are decoded through the
            // sequence converter, so these variants can nest.
            5 -> MarkdownInlineFfi.Emph(
                FfiConverterSequenceTypeMarkdownInlineFfi.read(buf),
                )
            
            6 -> MarkdownInlineFfi.Strong(
                FfiConverterSequenceTypeMarkdownInlineFfi.read(buf),
                )
            
            7 -> MarkdownInlineFfi.Strikethrough(
                FfiConverterSequenceTypeMarkdownInlineFfi.read(buf),
                )
            
            // Link and Image share one layout: the destination string, then the optional title,
            // then the child inlines (children for Link, alt for Image). write must emit them in
            // this same order.
            8 -> MarkdownInlineFfi.Link(
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterSequenceTypeMarkdownInlineFfi.read(buf),
                )
            
            9 -> MarkdownInlineFfi.Image(
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterSequenceTypeMarkdownInlineFfi.read(buf),
                )
            
            10 -> MarkdownInlineFfi.Autolink(
                FfiConverterString.read(buf),
                FfiConverterTypeMarkdownAutolinkKindFfi.read(buf),
                )
            
            11 -> MarkdownInlineFfi.Math(
                FfiConverterString.read(buf),
                )
            
            // NostrMention and NostrUri have identical payloads. Only the tag tells them apart, so
            // swapping 12 and 13 on one side would silently exchange the two variants.
            12 -> MarkdownInlineFfi.NostrMention(
                FfiConverterTypeMarkdownNostrEntityFfi.read(buf),
                )
            
            13 -> MarkdownInlineFfi.NostrUri(
                FfiConverterTypeMarkdownNostrEntityFfi.read(buf),
                )
            
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Bytes that write will emit: 4 for the tag plus each field's encoded size. For example,
     * SoftBreak needs 4 bytes, and Text needs 4 plus the encoded size of its content. This must
     * cover every byte write puts, variant by variant.
     */
    override fun allocationSize(value: MarkdownInlineFfi): ULong {
        return when(value) {
            is MarkdownInlineFfi.Text -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`content`)
            )
            is MarkdownInlineFfi.SoftBreak -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is MarkdownInlineFfi.HardBreak -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is MarkdownInlineFfi.Code -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`content`)
            )
            is MarkdownInlineFfi.Emph -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterSequenceTypeMarkdownInlineFfi.allocationSize(value.`children`)
            )
            is MarkdownInlineFfi.Strong -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterSequenceTypeMarkdownInlineFfi.allocationSize(value.`children`)
            )
            is MarkdownInlineFfi.Strikethrough -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterSequenceTypeMarkdownInlineFfi.allocationSize(value.`children`)
            )
            is MarkdownInlineFfi.Link -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`dest`)
                + FfiConverterOptionalString.allocationSize(value.`title`)
                + FfiConverterSequenceTypeMarkdownInlineFfi.allocationSize(value.`children`)
            )
            is MarkdownInlineFfi.Image -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`dest`)
                + FfiConverterOptionalString.allocationSize(value.`title`)
                + FfiConverterSequenceTypeMarkdownInlineFfi.allocationSize(value.`alt`)
            )
            is MarkdownInlineFfi.Autolink -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`url`)
                + FfiConverterTypeMarkdownAutolinkKindFfi.allocationSize(value.`kind`)
            )
            is MarkdownInlineFfi.Math -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`content`)
            )
            is MarkdownInlineFfi.NostrMention -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterTypeMarkdownNostrEntityFfi.allocationSize(value.`entity`)
            )
            is MarkdownInlineFfi.NostrUri -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterTypeMarkdownNostrEntityFfi.allocationSize(value.`entity`)
            )
        }
    }

    /**
     * Emits the tag first, then the fields in the order read consumes them. Tag numbers here must
     * mirror those in read.
     */
    override fun write(value: MarkdownInlineFfi, buf: ByteBuffer) {
        when(value) {
            is MarkdownInlineFfi.Text -> {
                buf.putInt(1)
                FfiConverterString.write(value.`content`, buf)
                Unit
            }
            is MarkdownInlineFfi.SoftBreak -> {
                buf.putInt(2)
                Unit
            }
            is MarkdownInlineFfi.HardBreak -> {
                buf.putInt(3)
                Unit
            }
            is MarkdownInlineFfi.Code -> {
                buf.putInt(4)
                FfiConverterString.write(value.`content`, buf)
                Unit
            }
            is MarkdownInlineFfi.Emph -> {
                buf.putInt(5)
                FfiConverterSequenceTypeMarkdownInlineFfi.write(value.`children`, buf)
                Unit
            }
            is MarkdownInlineFfi.Strong -> {
                buf.putInt(6)
                FfiConverterSequenceTypeMarkdownInlineFfi.write(value.`children`, buf)
                Unit
            }
            is MarkdownInlineFfi.Strikethrough -> {
                buf.putInt(7)
                FfiConverterSequenceTypeMarkdownInlineFfi.write(value.`children`, buf)
                Unit
            }
            is MarkdownInlineFfi.Link -> {
                buf.putInt(8)
                FfiConverterString.write(value.`dest`, buf)
                FfiConverterOptionalString.write(value.`title`, buf)
                FfiConverterSequenceTypeMarkdownInlineFfi.write(value.`children`, buf)
                Unit
            }
            is MarkdownInlineFfi.Image -> {
                buf.putInt(9)
                FfiConverterString.write(value.`dest`, buf)
                FfiConverterOptionalString.write(value.`title`, buf)
                FfiConverterSequenceTypeMarkdownInlineFfi.write(value.`alt`, buf)
                Unit
            }
            is MarkdownInlineFfi.Autolink -> {
                buf.putInt(10)
                FfiConverterString.write(value.`url`, buf)
                FfiConverterTypeMarkdownAutolinkKindFfi.write(value.`kind`, buf)
                Unit
            }
            is MarkdownInlineFfi.Math -> {
                buf.putInt(11)
                FfiConverterString.write(value.`content`, buf)
                Unit
            }
            is MarkdownInlineFfi.NostrMention -> {
                buf.putInt(12)
                FfiConverterTypeMarkdownNostrEntityFfi.write(value.`entity`, buf)
                Unit
            }
            is MarkdownInlineFfi.NostrUri -> {
                buf.putInt(13)
                FfiConverterTypeMarkdownNostrEntityFfi.write(value.`entity`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression which will fail to compile if new values are added */ }
    }


}
