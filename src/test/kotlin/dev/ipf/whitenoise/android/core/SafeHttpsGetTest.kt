/*
 * Tests SafeHttpsGet against a local HTTP server with two routes, one serving a 1000-byte body and
 * one redirecting to it. The test-hosts system property is set only where loopback fetches must
 * succeed, and it is cleared after every test. The tests cover the byte cap, redirects, the
 * refusal of plain http and loopback without the property, and non-public address ranges.
 */
package dev.ipf.whitenoise.android.core

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class SafeHttpsGetTest {
    /**
     * 1000 bytes, so a cap of exactly 1000 succeeds and a cap of 999 does not.
     */
    private val body = ByteArray(1000) { it.toByte() }
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun start() {
        // Port 0 lets the OS choose a free port; base reads it back after the server starts.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/avatar") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // The 302 has no body (length -1) and points at /avatar with a relative Location.
        server.createContext("/hop") { exchange ->
            exchange.responseHeaders.add("Location", "/avatar")
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() {
        server.stop(0)
        // Clearing the property keeps one test's allowed host from reaching the next test.
        System.clearProperty(SafeHttpsGet.TEST_HOSTS_PROPERTY)
    }

    @Test
    fun fetchesWithinTheByteCapFollowingRedirects() {
        System.setProperty(SafeHttpsGet.TEST_HOSTS_PROPERTY, "127.0.0.1")
        // The redirect is followed, and a body exactly at the cap is returned whole.
        assertArrayEquals(body, SafeHttpsGet.get("$base/hop", 1000, 2000, 2000))
        // One byte over the cap gives null, not a truncated body.
        assertNull(SafeHttpsGet.get("$base/avatar", 999, 2000, 2000))
    }

    @Test
    fun refusesPlainHttpAndPrivateAddresses() {
        // Without the property, both the plain-http request and the https request to loopback
        // return null.
        assertNull(SafeHttpsGet.get("$base/avatar", 1000, 2000, 2000))
        assertNull(SafeHttpsGet.get("https://127.0.0.1:${server.address.port}/avatar", 1000, 2000, 2000))
        assertFalse(isPublicAddress(InetAddress.getByName("100.64.1.1")))
        assertFalse(isPublicAddress(InetAddress.getByName("fd00::1")))
    }
}
