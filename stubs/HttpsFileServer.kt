/*
 * Stand-in for the servers the app reaches over HTTPS (the release list, the APK download and the
 * addresses the engine fetches through NativeLibrary's http helpers), which can't be had here:
 * serves the files of one folder on localhost with the JDK's HttpsServer. GET and HEAD; a
 * "Range: bytes=a-b" request gets 206 and that part; a missing file gets 404. Its key and
 * certificate (CN localhost), made by the build, are the trust store's, javax.net.ssl.trustStore.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class HttpsFileServer(private val root: File) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    fun url(path: String) = "https://localhost:${server.address.port}/$path"

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { serve(it) }
        server.start()
    }

    private fun serve(exchange: HttpExchange) = exchange.use {
        val file = File(root, it.requestURI.path)
        if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath)) {
            it.sendResponseHeaders(404, -1)
            return
        }
        var body = file.readBytes()
        var status = 200
        val range = it.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
        if (range != null) {
            val from = range[0].toInt()
            val to = minOf(range[1].toIntOrNull() ?: body.size, body.size - 1)
            it.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
            body = body.copyOfRange(from, to + 1)
            status = 206
        }
        if (it.requestMethod == "HEAD") {
            it.responseHeaders.add("Content-Length", body.size.toString())
            it.sendResponseHeaders(status, -1)
        } else {
            it.sendResponseHeaders(status, body.size.toLong())
            it.responseBody.write(body)
        }
    }

    override fun close() = server.stop(0)
}
