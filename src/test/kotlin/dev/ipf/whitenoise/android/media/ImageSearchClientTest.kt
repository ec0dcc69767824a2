/*
 * Runs DuckDuckGoImageSearchClient against a local server. The server returns a canned page for
 * the token step and canned JSON results for /i.js, and it records each raw query string. The
 * tests cover whitespace trimming of the query, passing the page token on, filtering and
 * deduplicating results, and the MissingToken and EmptyQuery errors.
 */
package dev.ipf.whitenoise.android.media

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

class ImageSearchClientTest {
    private lateinit var server: HttpServer
    /**
     * The body served for every path other than /i.js; each test sets it before searching.
     */
    private var page = ""
    /**
     * The raw query of each request in arrival order, so the last entry belongs to the results
     * request.
     */
    private val queries = ArrayList<String>()

    private fun HttpExchange.reply(text: String) {
        val bytes = text.toByteArray()
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // One context at "/" receives every path, and the branch below splits the token page from
        // the results call.
        server.createContext("/") { exchange ->
            queries += exchange.requestURI.rawQuery.orEmpty()
            if (exchange.requestURI.path == "/i.js") {
                // The three results are a complete one, a repeat of the same image URL, and one
                // with a javascript: image.
                exchange.reply(
                    """{"results":[
                    {"image":"https://img.example/cat.png","thumbnail":"http://img.example/t.png","url":"https://cats.example/page","width":640,"height":480,"title":"Cat\u200B pic"},
                    {"image":"https://img.example/cat.png","title":"duplicate"},
                    {"image":"javascript:alert(1)","title":"bad"}]}""",
                )
            } else {
                exchange.reply(page)
            }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The endpoint points at the local server, so the client's requests never leave the machine.
     */
    private fun client() = DuckDuckGoImageSearchClient(endpoint = "http://127.0.0.1:${server.address.port}")

    @Test
    fun searchUsesThePageTokenAndKeepsSafeDistinctResults() = runBlocking {
        // The page carries the vqd token inside a script, which the client must extract.
        page = "<script>var x = {vqd='4-12345-678'};</script>"
        val results = client().search("  cute cats ")
        // Trace: the first result is kept; its http thumbnail becomes null, its source is the page
        // URL's host, its size is "640x480", and the zero-width space is stripped from its title;
        // the repeat and the javascript entry are dropped.
        assertEquals(
            listOf(ImageSearchResult("https://img.example/cat.png", null, "cats.example", "640x480", "Cat pic")),
            results,
        )
        // The results request carries the extracted token and the trimmed query, with '+' for the
        // space.
        assertEquals(true, queries.last().contains("vqd=4-12345-678") && queries.last().contains("q=cute+cats"))
    }

    @Test
    fun missingTokenAndEmptyQueryFail() {
        page = "<html>no token</html>"
        // A page with no token fails with MissingToken.
        assertThrows(ImageSearchException.MissingToken::class.java) { runBlocking { client().search("cats") } }
        // A whitespace-only query fails with EmptyQuery.
        assertThrows(ImageSearchException.EmptyQuery::class.java) { runBlocking { client().search(" ") } }
    }
}
