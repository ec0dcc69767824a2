/*
 * Encodes and decodes MarkdownBlockFfi values to and from a ByteBuffer. Each block is written as a
 * 4-byte tag from 1 to 8 that names the variant, followed by that variant's fields in a fixed
 * order. Each field is handled by its own converter. BlockQuote, ListBlock and Table reach nested
 * content through sequence converters. allocationSize gives the byte count that write will
 * produce. read, write and allocationSize must keep the same tags and field order, because the
 * stream has no other markers.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMarkdownBlockFfi : FfiConverterRustBuffer<MarkdownBlockFfi> {
    override fun read(buf: ByteBuffer): MarkdownBlockFfi {
        // The tag picks the variant, and its fields are read back in the order write put them. A
        // tag of 0, or any tag above 8, falls to the else branch and throws.
        return when(buf.getInt()) {
            1 -> MarkdownBlockFfi.Paragraph(
                FfiConverterSequenceTypeMarkdownInlineFfi.read(buf),
                )
            2 -> MarkdownBlockFfi.Heading(
                FfiConverterUByte.read(buf),
                FfiConverterSequenceTypeMarkdownInlineFfi.read(buf),
                )
            // ThematicBreak has no fields, so only the 4-byte tag is consumed.
            3 -> MarkdownBlockFfi.ThematicBreak
            // info is read before content. Both are strings, so swapping the order on one side
            // would exchange them without any error.
            4 -> MarkdownBlockFfi.CodeBlock(
                FfiConverterTypeMarkdownCodeBlockKindFfi.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            // The nested blocks are decoded by the sequence converter for this same block type, so
            // quotes can hold further blocks.
            5 -> MarkdownBlockFfi.BlockQuote(
                FfiConverterSequenceTypeMarkdownBlockFfi.read(buf),
                )
            // The list kind comes first, then the tight flag, then the items.
            6 -> MarkdownBlockFfi.ListBlock(
                FfiConverterTypeMarkdownListKindFfi.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterSequenceTypeMarkdownListItemFfi.read(buf),
                )
            // The column alignments come first, then the header cells, then each body row as a
            // sequence of cells.
            7 -> MarkdownBlockFfi.Table(
                FfiConverterSequenceTypeMarkdownAlignmentFfi.read(buf),
                FfiConverterSequenceTypeMarkdownTableCellFfi.read(buf),
                FfiConverterSequenceSequenceTypeMarkdownTableCellFfi.read(buf),
                )
            8 -> MarkdownBlockFfi.MathBlock(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * The result is 4 bytes for the tag plus the sizes of the variant's fields. ThematicBreak is
     * exactly 4. A Heading is 4, plus the UByte's size, plus the size of its inline sequence. This
     * must match what write emits, or the buffer sized from it will not fit the data.
     */
    override fun allocationSize(value: MarkdownBlockFfi): ULong = when (value) {
        is MarkdownBlockFfi.Paragraph -> (
                4UL
                + FfiConverterSequenceTypeMarkdownInlineFfi.allocationSize(value.`inlines`)
            )
        is MarkdownBlockFfi.Heading -> (
                4UL
                + FfiConverterUByte.allocationSize(value.`level`)
                + FfiConverterSequenceTypeMarkdownInlineFfi.allocationSize(value.`inlines`)
            )
        is MarkdownBlockFfi.ThematicBreak -> 4UL
        is MarkdownBlockFfi.CodeBlock -> (
                4UL
                + FfiConverterTypeMarkdownCodeBlockKindFfi.allocationSize(value.`kind`)
                + FfiConverterString.allocationSize(value.`info`)
                + FfiConverterString.allocationSize(value.`content`)
            )
        is MarkdownBlockFfi.BlockQuote -> (
                4UL
                + FfiConverterSequenceTypeMarkdownBlockFfi.allocationSize(value.`blocks`)
            )
        is MarkdownBlockFfi.ListBlock -> (
                4UL
                + FfiConverterTypeMarkdownListKindFfi.allocationSize(value.`kind`)
                + FfiConverterBoolean.allocationSize(value.`tight`)
                + FfiConverterSequenceTypeMarkdownListItemFfi.allocationSize(value.`items`)
            )
        is MarkdownBlockFfi.Table -> (
                4UL
                + FfiConverterSequenceTypeMarkdownAlignmentFfi.allocationSize(value.`alignments`)
                + FfiConverterSequenceTypeMarkdownTableCellFfi.allocationSize(value.`header`)
                + FfiConverterSequenceSequenceTypeMarkdownTableCellFfi.allocationSize(value.`rows`)
            )
        is MarkdownBlockFfi.MathBlock -> (
                4UL
                + FfiConverterString.allocationSize(value.`content`)
            )
    }

    /**
     * These tag numbers must stay in step with read: Paragraph 1, Heading 2, ThematicBreak 3,
     * CodeBlock 4, BlockQuote 5, ListBlock 6, Table 7, MathBlock 8. Changing a number on one side
     * only would make read decode the wrong variant.
     */
    override fun write(value: MarkdownBlockFfi, buf: ByteBuffer) {
        when(value) {
            is MarkdownBlockFfi.Paragraph -> {
                buf.putInt(1)
                FfiConverterSequenceTypeMarkdownInlineFfi.write(value.`inlines`, buf)
                Unit
            }
            is MarkdownBlockFfi.Heading -> {
                buf.putInt(2)
                FfiConverterUByte.write(value.`level`, buf)
                FfiConverterSequenceTypeMarkdownInlineFfi.write(value.`inlines`, buf)
                Unit
            }
            is MarkdownBlockFfi.ThematicBreak -> {
                buf.putInt(3)
                Unit
            }
            is MarkdownBlockFfi.CodeBlock -> {
                buf.putInt(4)
                FfiConverterTypeMarkdownCodeBlockKindFfi.write(value.`kind`, buf)
                FfiConverterString.write(value.`info`, buf)
                FfiConverterString.write(value.`content`, buf)
                Unit
            }
            is MarkdownBlockFfi.BlockQuote -> {
                buf.putInt(5)
                FfiConverterSequenceTypeMarkdownBlockFfi.write(value.`blocks`, buf)
                Unit
            }
            is MarkdownBlockFfi.ListBlock -> {
                buf.putInt(6)
                FfiConverterTypeMarkdownListKindFfi.write(value.`kind`, buf)
                FfiConverterBoolean.write(value.`tight`, buf)
                FfiConverterSequenceTypeMarkdownListItemFfi.write(value.`items`, buf)
                Unit
            }
            is MarkdownBlockFfi.Table -> {
                buf.putInt(7)
                FfiConverterSequenceTypeMarkdownAlignmentFfi.write(value.`alignments`, buf)
                FfiConverterSequenceTypeMarkdownTableCellFfi.write(value.`header`, buf)
                FfiConverterSequenceSequenceTypeMarkdownTableCellFfi.write(value.`rows`, buf)
                Unit
            }
            is MarkdownBlockFfi.MathBlock -> {
                buf.putInt(8)
                FfiConverterString.write(value.`content`, buf)
                Unit
            }
        }
    }
}
