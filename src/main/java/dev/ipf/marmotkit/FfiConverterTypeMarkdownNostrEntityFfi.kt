/*
 * Converts a Nostr entity to and from a byte buffer as its hrp value followed by its bech32
 * string. allocationSize sums both field sizes so the buffer can be sized before write runs.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMarkdownNostrEntityFfi : FfiConverterRustBuffer<MarkdownNostrEntityFfi> {
    override fun read(buf: ByteBuffer): MarkdownNostrEntityFfi {
        return MarkdownNostrEntityFfi(
            FfiConverterTypeMarkdownNostrHrpFfi.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: MarkdownNostrEntityFfi): ULong = (
            FfiConverterTypeMarkdownNostrHrpFfi.allocationSize(value.`hrp`)
            + FfiConverterString.allocationSize(value.`bech32`)
    )

    /**
     * The hrp goes first here, matching the order read expects.
     */
    override fun write(value: MarkdownNostrEntityFfi, buf: ByteBuffer) {
            FfiConverterTypeMarkdownNostrHrpFfi.write(value.`hrp`, buf)
            FfiConverterString.write(value.`bech32`, buf)
    }
}
