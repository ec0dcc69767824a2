// Stand-in for the key handling of the native core marmot_uniffi (the maker's Rust library, which
// cannot be had): secp256k1 keys made with BouncyCastle, Nostr ids (x-only public keys as hex),
// NIP-19 bech32 (npub / nsec / note) and NIP-49 encrypted secret keys (ncryptsec).
package dev.ipf.marmotkit

import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.generators.SCrypt
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer

/** One secp256k1 key pair; [idHex] is the x-only public key as Nostr uses it. */
internal class StandInKeyPair(val secret: ByteArray) {
    val publicKey: ByteArray = StandInKeys.xOnlyPublicKey(secret)
    val idHex: String = StandInKeys.hex(publicKey)
    val npub: String get() = StandInKeys.bech32Encode("npub", publicKey)
    val nsec: String get() = StandInKeys.bech32Encode("nsec", secret)
}

internal object StandInKeys {
    private val curve = CustomNamedCurves.getByName("secp256k1")
    private val random = SecureRandom()

    /** A fresh secret key: 32 random bytes in [1, n-1]. */
    fun generate(): StandInKeyPair {
        while (true) {
            val secret = ByteArray(32).also(random::nextBytes)
            if (isValidSecret(secret)) return StandInKeyPair(secret)
        }
    }

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    fun isValidSecret(secret: ByteArray): Boolean {
        if (secret.size != 32) return false
        val d = BigInteger(1, secret)
        return d.signum() > 0 && d < curve.n
    }

    /** The x coordinate of d·G, 32 bytes (BIP-340 public key). */
    fun xOnlyPublicKey(secret: ByteArray): ByteArray {
        require(isValidSecret(secret)) { "secret key out of range" }
        val point = curve.g.multiply(BigInteger(1, secret)).normalize()
        return point.affineXCoord.encoded
    }

    /** True when [x] is the x coordinate of a point on the curve (a usable Nostr public key). */
    fun isValidPublicKey(x: ByteArray): Boolean {
        if (x.size != 32) return false
        return runCatching {
            // Compressed encoding with an even y: decodes only when x lies on the curve.
            curve.curve.decodePoint(byteArrayOf(2) + x).isValid
        }.getOrDefault(false)
    }

    fun sha256(vararg parts: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        parts.forEach(digest::update)
        return digest.digest()
    }

    fun sha256Hex(text: String): String = hex(sha256(text.toByteArray(Charsets.UTF_8)))

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Lower- or upper-case hex of an even length; null for anything else. */
    fun unhex(text: String): ByteArray? {
        if (text.length % 2 != 0 || !text.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        return ByteArray(text.length / 2) { i -> text.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }

    // ---- bech32 (BIP-173), the encoding NIP-19 uses -------------------------------------------

    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val GENERATORS = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    private fun polymod(values: IntArray): Int {
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if ((top ushr i) and 1 == 1) chk = chk xor GENERATORS[i]
        }
        return chk
    }

    private fun hrpExpand(hrp: String): IntArray =
        (hrp.map { it.code ushr 5 } + 0 + hrp.map { it.code and 31 }).toIntArray()

    private fun convertBits(data: ByteArray, from: Int, to: Int, pad: Boolean): ByteArray? {
        var acc = 0
        var bits = 0
        val out = ByteArrayOutputStream()
        val maxv = (1 shl to) - 1
        for (b in data) {
            val value = b.toInt() and 0xff
            if (value ushr from != 0) return null
            acc = (acc shl from) or value
            bits += from
            while (bits >= to) {
                bits -= to
                out.write((acc ushr bits) and maxv)
            }
        }
        if (pad) {
            if (bits > 0) out.write((acc shl (to - bits)) and maxv)
        } else if (bits >= from || ((acc shl (to - bits)) and maxv) != 0) {
            return null
        }
        return out.toByteArray()
    }

    fun bech32Encode(hrp: String, data: ByteArray): String {
        val five = convertBits(data, 8, 5, true)!!.map { it.toInt() }
        val values = hrpExpand(hrp) + five + IntArray(6)
        val mod = polymod(values) xor 1
        val checksum = (0 until 6).map { (mod ushr (5 * (5 - it))) and 31 }
        return hrp + "1" + (five + checksum).joinToString("") { CHARSET[it].toString() }
    }

    /** (hrp, payload) of a valid bech32 string, or null (bad characters, mixed case, checksum). */
    fun bech32Decode(text: String): Pair<String, ByteArray>? {
        if (text.lowercase() != text && text.uppercase() != text) return null
        val s = text.lowercase()
        val sep = s.lastIndexOf('1')
        if (sep < 1 || sep + 7 > s.length) return null
        val hrp = s.substring(0, sep)
        val values = s.substring(sep + 1).map { CHARSET.indexOf(it) }
        if (values.any { it < 0 }) return null
        if (polymod(hrpExpand(hrp) + values) != 1) return null
        val five = values.dropLast(6).map { it.toByte() }.toByteArray()
        val payload = convertBits(five, 5, 8, false) ?: return null
        return hrp to payload
    }

    /** The 32-byte payload of an npub/nsec/note string with the given prefix, or null. */
    fun decode32(text: String, hrp: String): ByteArray? {
        val (prefix, payload) = bech32Decode(text.trim()) ?: return null
        return payload.takeIf { prefix == hrp && it.size == 32 }
    }

    // ---- NIP-49 encrypted secret key ---------------------------------------------------------

    /** Scrypt cost of the export, as log2(N). */
    private const val NIP49_LOG_N = 16

    /**
     * NIP-49: scrypt(NFKC passphrase, salt) as key, XChaCha20-Poly1305 over the secret with the
     * key-security byte as associated data, bech32 "ncryptsec".
     */
    fun encryptSecret(secret: ByteArray, passphrase: String): String {
        val password = Normalizer.normalize(passphrase, Normalizer.Form.NFKC).toByteArray(Charsets.UTF_8)
        val salt = randomBytes(16)
        val nonce = randomBytes(24)
        val key = SCrypt.generate(password, salt, 1 shl NIP49_LOG_N, 8, 1, 32)
        // 0x02: the key has been handled in a way whose security is not known.
        val keySecurity = byteArrayOf(2)
        val cipher = ChaCha20Poly1305()
        val subKey = hChaCha20(key, nonce.copyOfRange(0, 16))
        val ietfNonce = ByteArray(4) + nonce.copyOfRange(16, 24)
        cipher.init(true, AEADParameters(KeyParameter(subKey), 128, ietfNonce, keySecurity))
        val out = ByteArray(cipher.getOutputSize(secret.size))
        val n = cipher.processBytes(secret, 0, secret.size, out, 0)
        cipher.doFinal(out, n)
        val payload = byteArrayOf(2, NIP49_LOG_N.toByte()) + salt + nonce + keySecurity + out
        return bech32Encode("ncryptsec", payload)
    }

    /** HChaCha20: the ChaCha20 core over (key, 16-byte nonce), words 0-3 and 12-15 of the state. */
    private fun hChaCha20(key: ByteArray, nonce16: ByteArray): ByteArray {
        fun le(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8) or
            ((b[o + 2].toInt() and 0xff) shl 16) or ((b[o + 3].toInt() and 0xff) shl 24)
        val x = IntArray(16)
        x[0] = 0x61707865; x[1] = 0x3320646e; x[2] = 0x79622d32; x[3] = 0x6b206574
        for (i in 0 until 8) x[4 + i] = le(key, 4 * i)
        for (i in 0 until 4) x[12 + i] = le(nonce16, 4 * i)
        fun qr(a: Int, b: Int, c: Int, d: Int) {
            x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] xor x[a], 16)
            x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] xor x[c], 12)
            x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] xor x[a], 8)
            x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] xor x[c], 7)
        }
        repeat(10) {
            qr(0, 4, 8, 12); qr(1, 5, 9, 13); qr(2, 6, 10, 14); qr(3, 7, 11, 15)
            qr(0, 5, 10, 15); qr(1, 6, 11, 12); qr(2, 7, 8, 13); qr(3, 4, 9, 14)
        }
        val words = intArrayOf(x[0], x[1], x[2], x[3], x[12], x[13], x[14], x[15])
        return ByteArray(32) { i -> (words[i / 4] ushr (8 * (i % 4))).toByte() }
    }
}
