package dev.ipf.whitenoise.android.media

import android.graphics.Bitmap
import java.util.Base64
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * ThumbHash (the public placeholder algorithm by Evan Wallace): a ~25-byte DCT summary of a small
 * image, carried base64-encoded in an attachment's `thumbhash` and drawn as a blurry placeholder
 * until the media itself is loaded.
 */
object Thumbhash {
    private const val MAX_ENCODE_SIDE = 100

    /** The base64 hash of [bitmap], scaled down to fit 100x100 first; null if it can't be read. */
    fun encodeFromBitmap(bitmap: Bitmap): String? = runCatching {
        val scale = min(1f, MAX_ENCODE_SIDE.toFloat() / max(bitmap.width, bitmap.height))
        val w = max(1, (bitmap.width * scale).roundToInt())
        val h = max(1, (bitmap.height * scale).roundToInt())
        val small = if (w == bitmap.width && h == bitmap.height) bitmap else Bitmap.createScaledBitmap(bitmap, w, h, true)
        val argb = IntArray(w * h)
        small.getPixels(argb, 0, w, 0, 0, w, h)
        if (small !== bitmap) small.recycle()
        val rgba = ByteArray(w * h * 4)
        for (i in argb.indices) {
            val c = argb[i]
            rgba[i * 4] = (c shr 16).toByte()
            rgba[i * 4 + 1] = (c shr 8).toByte()
            rgba[i * 4 + 2] = c.toByte()
            rgba[i * 4 + 3] = (c ushr 24).toByte()
        }
        Base64.getEncoder().encodeToString(rgbaToThumbHash(w, h, rgba))
    }.getOrNull()

    /** The placeholder image of a base64 hash; null for a malformed hash. */
    fun decodeToBitmap(thumbhash: String): Bitmap? = runCatching {
        val image = thumbHashToRgba(Base64.getDecoder().decode(thumbhash.trim()))
        val argb = IntArray(image.width * image.height) { i ->
            val r = image.rgba[i * 4].toInt() and 0xFF
            val g = image.rgba[i * 4 + 1].toInt() and 0xFF
            val b = image.rgba[i * 4 + 2].toInt() and 0xFF
            val a = image.rgba[i * 4 + 3].toInt() and 0xFF
            (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        Bitmap.createBitmap(argb, image.width, image.height, Bitmap.Config.ARGB_8888)
    }.getOrNull()

    /** A decoded placeholder: [rgba] holds width x height pixels of 4 bytes in row order. */
    class Image(val width: Int, val height: Int, val rgba: ByteArray)

    /** Encodes an image of at most 100x100 RGBA pixels. */
    fun rgbaToThumbHash(w: Int, h: Int, rgba: ByteArray): ByteArray {
        require(w in 1..MAX_ENCODE_SIDE && h in 1..MAX_ENCODE_SIDE) { "${w}x$h doesn't fit in 100x100" }
        require(rgba.size == w * h * 4) { "expected ${w * h * 4} bytes" }
        fun byteAt(i: Int) = (rgba[i].toInt() and 0xFF).toDouble()

        // The average colour, weighted by alpha.
        var avgR = 0.0
        var avgG = 0.0
        var avgB = 0.0
        var avgA = 0.0
        for (i in 0 until w * h) {
            val alpha = byteAt(i * 4 + 3) / 255
            avgR += alpha / 255 * byteAt(i * 4)
            avgG += alpha / 255 * byteAt(i * 4 + 1)
            avgB += alpha / 255 * byteAt(i * 4 + 2)
            avgA += alpha
        }
        if (avgA > 0) {
            avgR /= avgA
            avgG /= avgA
            avgB /= avgA
        }
        val hasAlpha = avgA < w * h
        // Fewer luminance terms leave room for the alpha channel.
        val lLimit = if (hasAlpha) 5 else 7
        val lx = max(1, Math.round(lLimit.toDouble() * w / max(w, h)).toInt())
        val ly = max(1, Math.round(lLimit.toDouble() * h / max(w, h)).toInt())
        val l = DoubleArray(w * h)
        val p = DoubleArray(w * h)
        val q = DoubleArray(w * h)
        val a = DoubleArray(w * h)
        // RGBA to LPQA, composited over the average colour.
        for (i in 0 until w * h) {
            val alpha = byteAt(i * 4 + 3) / 255
            val r = avgR * (1 - alpha) + alpha / 255 * byteAt(i * 4)
            val g = avgG * (1 - alpha) + alpha / 255 * byteAt(i * 4 + 1)
            val b = avgB * (1 - alpha) + alpha / 255 * byteAt(i * 4 + 2)
            l[i] = (r + g + b) / 3
            p[i] = (r + g) / 2 - b
            q[i] = r - g
            a[i] = alpha
        }
        val lc = encodeChannel(l, w, h, max(3, lx), max(3, ly))
        val pc = encodeChannel(p, w, h, 3, 3)
        val qc = encodeChannel(q, w, h, 3, 3)
        val ac = if (hasAlpha) encodeChannel(a, w, h, 5, 5) else null

        val isLandscape = w > h
        val header24 = Math.round(63 * lc.dc).toInt() or
            (Math.round(31.5 + 31.5 * pc.dc).toInt() shl 6) or
            (Math.round(31.5 + 31.5 * qc.dc).toInt() shl 12) or
            (Math.round(31 * lc.scale).toInt() shl 18) or
            ((if (hasAlpha) 1 else 0) shl 23)
        val header16 = (if (isLandscape) ly else lx) or
            (Math.round(63 * pc.scale).toInt() shl 3) or
            (Math.round(63 * qc.scale).toInt() shl 9) or
            ((if (isLandscape) 1 else 0) shl 15)
        val acStart = if (hasAlpha) 6 else 5
        val channels = listOfNotNull(lc, pc, qc, ac)
        val acCount = channels.sumOf { it.ac.size }
        val hash = ByteArray(acStart + (acCount + 1) / 2)
        hash[0] = header24.toByte()
        hash[1] = (header24 shr 8).toByte()
        hash[2] = (header24 shr 16).toByte()
        hash[3] = header16.toByte()
        hash[4] = (header16 shr 8).toByte()
        if (ac != null) hash[5] = (Math.round(15 * ac.dc).toInt() or (Math.round(15 * ac.scale).toInt() shl 4)).toByte()
        // The varying factors, four bits each.
        var acIndex = 0
        for (channel in channels) {
            for (f in channel.ac) {
                val slot = acStart + (acIndex shr 1)
                hash[slot] = (hash[slot].toInt() or (Math.round(15 * f).toInt() shl ((acIndex and 1) shl 2))).toByte()
                acIndex++
            }
        }
        return hash
    }

    /** Decodes a hash into an image of at most 32 pixels on a side. */
    fun thumbHashToRgba(hash: ByteArray): Image {
        require(hash.size >= 5) { "thumbhash too short" }
        fun u(i: Int) = hash[i].toInt() and 0xFF
        val header24 = u(0) or (u(1) shl 8) or (u(2) shl 16)
        val header16 = u(3) or (u(4) shl 8)
        val lDc = (header24 and 63) / 63.0
        val pDc = ((header24 shr 6) and 63) / 31.5 - 1
        val qDc = ((header24 shr 12) and 63) / 31.5 - 1
        val lScale = ((header24 shr 18) and 31) / 31.0
        val hasAlpha = (header24 shr 23) != 0
        val pScale = ((header16 shr 3) and 63) / 63.0
        val qScale = ((header16 shr 9) and 63) / 63.0
        val isLandscape = (header16 shr 15) != 0
        val lx = max(3, if (isLandscape) (if (hasAlpha) 5 else 7) else header16 and 7)
        val ly = max(3, if (isLandscape) header16 and 7 else (if (hasAlpha) 5 else 7))
        require(!hasAlpha || hash.size >= 6) { "thumbhash too short" }
        val aDc = if (hasAlpha) (u(5) and 15) / 15.0 else 1.0
        val aScale = if (hasAlpha) (u(5) shr 4) / 15.0 else 0.0

        val acStart = if (hasAlpha) 6 else 5
        var acIndex = 0
        // Saturation is boosted 1.25x to make up for quantization.
        fun decodeChannel(nx: Int, ny: Int, scale: Double): DoubleArray {
            val out = ArrayList<Double>()
            for (cy in 0 until ny) {
                var cx = if (cy > 0) 0 else 1
                while (cx * ny < nx * (ny - cy)) {
                    val nibble = (u(acStart + (acIndex shr 1)) shr ((acIndex and 1) shl 2)) and 15
                    out += (nibble / 7.5 - 1) * scale
                    acIndex++
                    cx++
                }
            }
            return out.toDoubleArray()
        }
        val lAc = decodeChannel(lx, ly, lScale)
        val pAc = decodeChannel(3, 3, pScale * 1.25)
        val qAc = decodeChannel(3, 3, qScale * 1.25)
        val aAc = if (hasAlpha) decodeChannel(5, 5, aScale) else null

        val ratio = approximateAspectRatio(hash)
        val w = Math.round(if (ratio > 1) 32.0 else 32 * ratio).toInt()
        val h = Math.round(if (ratio > 1) 32 / ratio else 32.0).toInt()
        val rgba = ByteArray(w * h * 4)
        val fx = DoubleArray(max(lx, if (hasAlpha) 5 else 3))
        val fy = DoubleArray(max(ly, if (hasAlpha) 5 else 3))
        var i = 0
        for (y in 0 until h) {
            for (x in 0 until w) {
                var lv = lDc
                var pv = pDc
                var qv = qDc
                var av = aDc
                for (cx in fx.indices) fx[cx] = cos(PI / w * (x + 0.5) * cx)
                for (cy in fy.indices) fy[cy] = cos(PI / h * (y + 0.5) * cy)
                var j = 0
                for (cy in 0 until ly) {
                    var cx = if (cy > 0) 0 else 1
                    val fy2 = fy[cy] * 2
                    while (cx * ly < lx * (ly - cy)) {
                        lv += lAc[j++] * fx[cx] * fy2
                        cx++
                    }
                }
                j = 0
                for (cy in 0 until 3) {
                    var cx = if (cy > 0) 0 else 1
                    val fy2 = fy[cy] * 2
                    while (cx < 3 - cy) {
                        val f = fx[cx] * fy2
                        pv += pAc[j] * f
                        qv += qAc[j] * f
                        j++
                        cx++
                    }
                }
                if (aAc != null) {
                    j = 0
                    for (cy in 0 until 5) {
                        var cx = if (cy > 0) 0 else 1
                        val fy2 = fy[cy] * 2
                        while (cx < 5 - cy) {
                            av += aAc[j++] * fx[cx] * fy2
                            cx++
                        }
                    }
                }
                // LPQ back to RGB.
                val b = lv - 2.0 / 3 * pv
                val r = (3 * lv - b + qv) / 2
                val g = r - qv
                rgba[i] = channelByte(r)
                rgba[i + 1] = channelByte(g)
                rgba[i + 2] = channelByte(b)
                rgba[i + 3] = channelByte(av)
                i += 4
            }
        }
        return Image(w, h, rgba)
    }

    /** Width over height of the hashed image, from its header alone. */
    fun approximateAspectRatio(hash: ByteArray): Double {
        val header = hash[3].toInt() and 0xFF
        val hasAlpha = (hash[2].toInt() and 0x80) != 0
        val isLandscape = (hash[4].toInt() and 0x80) != 0
        val lx = if (isLandscape) (if (hasAlpha) 5 else 7) else header and 7
        val ly = if (isLandscape) header and 7 else (if (hasAlpha) 5 else 7)
        return lx.toDouble() / ly
    }

    private class Channel(val dc: Double, val ac: DoubleArray, val scale: Double)

    /** DCT of one channel into its constant term and the varying terms normalised to 0..1. */
    private fun encodeChannel(channel: DoubleArray, w: Int, h: Int, nx: Int, ny: Int): Channel {
        var dc = 0.0
        val ac = ArrayList<Double>()
        var scale = 0.0
        val fx = DoubleArray(w)
        for (cy in 0 until ny) {
            var cx = 0
            while (cx * ny < nx * (ny - cy)) {
                var f = 0.0
                for (x in 0 until w) fx[x] = cos(PI / w * cx * (x + 0.5))
                for (y in 0 until h) {
                    val fy = cos(PI / h * cy * (y + 0.5))
                    for (x in 0 until w) f += channel[x + y * w] * fx[x] * fy
                }
                f /= (w * h).toDouble()
                if (cx > 0 || cy > 0) {
                    ac += f
                    scale = max(scale, abs(f))
                } else {
                    dc = f
                }
                cx++
            }
        }
        val normalized = if (scale > 0) DoubleArray(ac.size) { 0.5 + 0.5 / scale * ac[it] } else ac.toDoubleArray()
        return Channel(dc, normalized, scale)
    }

    private fun channelByte(v: Double): Byte = max(0.0, 255 * min(1.0, v)).toInt().toByte()
}
