/*
 * Serializes ChatListAvatarFfi to and from the buffer through the string converters. The record is
 * written as four required hex strings followed by an optional mediaType.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeChatListAvatarFfi: FfiConverterRustBuffer<ChatListAvatarFfi> {
    override fun read(buf: ByteBuffer): ChatListAvatarFfi {
        return ChatListAvatarFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Sums the encoded sizes of all five fields. For example, four strings that encode to 20 bytes
     * each, plus a mediaType of size m, give 80 + m.
     */
    override fun allocationSize(value: ChatListAvatarFfi) = (
            FfiConverterString.allocationSize(value.`imageHashHex`)
            + FfiConverterString.allocationSize(value.`imageKeyHex`)
            + FfiConverterString.allocationSize(value.`imageNonceHex`)
            + FfiConverterString.allocationSize(value.`imageUploadKeyHex`)
            + FfiConverterOptionalString.allocationSize(value.`mediaType`)
    )

    /**
     * The four hex strings share one type. Swapping two of them here or in read would raise no
     * error but would silently exchange their values, so both methods must keep this exact order.
     */
    override fun write(value: ChatListAvatarFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.`imageHashHex`, buf)
            FfiConverterString.write(value.`imageKeyHex`, buf)
            FfiConverterString.write(value.`imageNonceHex`, buf)
            FfiConverterString.write(value.`imageUploadKeyHex`, buf)
            FfiConverterOptionalString.write(value.`mediaType`, buf)
    }
}
