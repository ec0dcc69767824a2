package dev.ipf.whitenoise.android.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Renders text (an npub, a link) as a QR code. */
object QrCodeEncoder {
    /**
     * A [size] x [size] square of ARGB pixels in row order: the QR modules of [content] (UTF-8,
     * error correction M, one module of quiet zone) in [foregroundArgb] on [backgroundArgb].
     */
    fun pixels(content: String, size: Int, foregroundArgb: Int, backgroundArgb: Int): IntArray {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            for (x in 0 until size) {
                pixels[y * size + x] = if (matrix[x, y]) foregroundArgb else backgroundArgb
            }
        }
        return pixels
    }
}
