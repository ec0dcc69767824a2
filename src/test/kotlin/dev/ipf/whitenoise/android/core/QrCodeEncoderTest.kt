/*
 * Checks QrCodeEncoder by round trip: the ARGB pixel array it renders is decoded with ZXing's
 * reader, and the decoded text must equal the encoded text.
 */
package dev.ipf.whitenoise.android.core

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test

class QrCodeEncoderTest {
    @Test
    fun pixelsReadBackAsTheEncodedText() {
        val content = "nostr:npub1" + "q".repeat(58)
        val size = 300
        // These are opaque black and opaque white as ARGB ints, for the dark and light modules.
        val pixels = QrCodeEncoder.pixels(content, size, 0xFF000000.toInt(), 0xFFFFFFFF.toInt())
        assertEquals(size * size, pixels.size)
        // RGBLuminanceSource reads the int ARGB pixels and HybridBinarizer thresholds them into
        // the bit matrix that the reader decodes.
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(size, size, pixels)))
        assertEquals(content, QRCodeReader().decode(bitmap).text)
    }
}
