/*
 * Tests Thumbhash by a round trip. A 40x20 opaque image, red on its left half and blue on its
 * right, is hashed and then decoded. The test checks the hash size, the aspect ratio read from the
 * header, the size of the decoded image, and the colour and alpha sampled along its middle row.
 */
package dev.ipf.whitenoise.android.media

import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ThumbhashTest {
    @Test
    fun landscapeImageRoundTripsToItsColoursAndShape() {
        // Left half red, right half blue, 40x20, opaque.
        val w = 40
        val h = 20
        // Four bytes per pixel in RGBA order, stored row-major.
        val rgba = ByteArray(w * h * 4)
        for (y in 0 until h) for (x in 0 until w) {
            val i = (y * w + x) * 4
            val red = x < w / 2
            // toByte wraps 220 and 255 to negative bytes; px undoes this with `and 0xFF`.
            rgba[i] = (if (red) 220 else 20).toByte()
            rgba[i + 1] = 30
            rgba[i + 2] = (if (red) 20 else 220).toByte()
            rgba[i + 3] = 255.toByte()
        }
        val hash = Thumbhash.rgbaToThumbHash(w, h, rgba)
        // Five header bytes, then 18 luminance and 5 + 5 colour factors at four bits each.
        assertEquals(19, hash.size)
        // The delta is 0.0 because the header gives exactly 1.75 for this 2:1 image, an
        // approximate ratio and not the true one.
        assertEquals(1.75, Thumbhash.approximateAspectRatio(hash), 0.0)

        val image = Thumbhash.thumbHashToRgba(hash)
        // The decoded image is 32x18, with the longer side at 32, following the approximate ratio.
        assertEquals(32, image.width)
        assertEquals(18, image.height)
        // px samples channel c of column x in the middle row of the decoded image.
        fun px(x: Int, c: Int) = image.rgba[((image.height / 2) * image.width + x) * 4 + c].toInt() and 0xFF
        // Columns 2 and width-3 stay clear of the blurred centre, and alpha is allowed to be 1 off
        // from 255.
        assertTrue("left should be red", px(2, 0) > 150 && px(2, 2) < 90)
        assertTrue("right should be blue", px(image.width - 3, 2) > 150 && px(image.width - 3, 0) < 90)
        assertTrue("opaque", abs(px(16, 3) - 255) <= 1)
    }
}
