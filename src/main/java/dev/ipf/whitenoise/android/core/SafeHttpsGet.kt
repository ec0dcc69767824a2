package dev.ipf.whitenoise.android.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * Bounded GET of a link taken from someone else's content (an avatar, a profile picture): https
 * only, to public addresses only, no more than a set number of bytes, at most a few redirects,
 * each checked again. Every failure is null.
 *
 * Setting: the system property [TEST_HOSTS_PROPERTY] lists, comma-separated, hosts that may also
 * be reached over plain http and on private addresses, so tests can serve from this machine.
 * Unset in the app.
 */
object SafeHttpsGet {
    const val TEST_HOSTS_PROPERTY = "whitenoise.http.testHosts"
    private const val MAX_REDIRECTS = 3

    fun get(url: String, maxBytes: Int, connectTimeoutMs: Int, readTimeoutMs: Int): ByteArray? {
        var current = url
        repeat(MAX_REDIRECTS + 1) {
            val target = runCatching { URL(current) }.getOrNull() ?: return null
            if (!isAllowedTarget(target)) return null
            val connection = runCatching { target.openConnection() as HttpURLConnection }.getOrNull() ?: return null
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = connectTimeoutMs
                connection.readTimeout = readTimeoutMs
                connection.requestMethod = "GET"
                // The connection looks the host up again; the address it reaches is checked too.
                if (connection is HttpsURLConnection && target.host.lowercase() !in testHosts()) {
                    connection.sslSocketFactory = PublicPeerSocketFactory
                }
                val code = connection.responseCode
                if (code in 300..399) {
                    // The next hop is checked like the first one.
                    val location = connection.getHeaderField("Location") ?: return null
                    current = runCatching { URL(target, location).toString() }.getOrNull() ?: return null
                    return@repeat
                }
                if (code != HttpURLConnection.HTTP_OK) return null
                if (connection.contentLengthLong > maxBytes) return null
                return connection.inputStream.use { readAtMost(it, maxBytes) }
            } catch (e: java.io.IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }
        return null
    }

    private fun isAllowedTarget(target: URL): Boolean {
        val host = target.host?.takeIf { it.isNotBlank() } ?: return false
        if (host.lowercase() in testHosts()) {
            return target.protocol == "https" || target.protocol == "http"
        }
        if (target.protocol != "https" || target.userInfo != null) return false
        val addresses = runCatching { InetAddress.getAllByName(host).toList() }.getOrNull() ?: return false
        return addresses.isNotEmpty() && addresses.all(::isPublicAddress)
    }

    private fun testHosts(): Set<String> =
        System.getProperty(TEST_HOSTS_PROPERTY).orEmpty()
            .split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

    /** Reads the stream whole, or gives null once it passes [maxBytes]. */
    private fun readAtMost(input: java.io.InputStream, maxBytes: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            if (out.size() + n > maxBytes) return null
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }
}

/**
 * TLS over the socket the connection opened, refused unless that socket reached a public address,
 * so a host name that resolves elsewhere after [SafeHttpsGet]'s check reaches nothing private.
 */
private object PublicPeerSocketFactory : SSLSocketFactory() {
    private val tls: SSLSocketFactory get() = HttpsURLConnection.getDefaultSSLSocketFactory()

    override fun createSocket(socket: Socket, host: String?, port: Int, autoClose: Boolean): Socket {
        if (socket.inetAddress?.let(::isPublicAddress) != true) {
            socket.close()
            throw IOException("$host is not at a public address")
        }
        return tls.createSocket(socket, host, port, autoClose)
    }

    override fun createSocket(host: String?, port: Int): Socket = createSocket(Socket(host, port), host, port, true)

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        createSocket(Socket(host, port, localHost, localPort), host, port, true)

    override fun createSocket(address: InetAddress, port: Int): Socket =
        createSocket(Socket(address, port), address.hostAddress, port, true)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        createSocket(Socket(address, port, localAddress, localPort), address.hostAddress, port, true)

    override fun getDefaultCipherSuites(): Array<String> = tls.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = tls.supportedCipherSuites
}

/**
 * An address on the public internet: not loopback, wildcard, link-local, site-local (10/8,
 * 172.16/12, 192.168/16), multicast, carrier-grade NAT (100.64/10) or IPv6 unique-local (fc00::/7).
 */
internal fun isPublicAddress(address: InetAddress): Boolean {
    if (address.isLoopbackAddress || address.isAnyLocalAddress || address.isLinkLocalAddress ||
        address.isSiteLocalAddress || address.isMulticastAddress
    ) {
        return false
    }
    val bytes = address.address
    if (address is Inet6Address) return (bytes[0].toInt() and 0xFE) != 0xFC
    val first = bytes[0].toInt() and 0xFF
    val second = bytes[1].toInt() and 0xFF
    return !(first == 100 && second in 64..127) && first != 0
}
