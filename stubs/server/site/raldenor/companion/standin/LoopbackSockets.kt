/*
 * Stand-in plumbing (test side) for the stand-in of Raldenor's servers: the server sockets that
 * MockWebServer listens on. MockWebServer serves each connection on one thread of its own and
 * offers no way to cut a connection from the server side, so each accepted socket notes the thread
 * that reads it; the relay can then close the phone's connection outright, as a lost network does.
 */
package site.raldenor.companion.standin

import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import javax.net.ServerSocketFactory

/** Makes server sockets whose accepted connections are known by the thread that serves them. */
internal class LoopbackSockets : ServerSocketFactory() {
    /** The connection each MockWebServer thread is serving now (a thread serves one at a time). */
    private val byThread = ConcurrentHashMap<Thread, Socket>()

    /** The connection that the calling thread serves, or null off MockWebServer's threads. */
    fun current(): Socket? = byThread[Thread.currentThread()]

    private inner class Tracked : Socket() {
        // MockWebServer opens the input stream once, on the thread that then serves the connection.
        override fun getInputStream(): InputStream {
            byThread[Thread.currentThread()] = this
            return super.getInputStream()
        }
    }

    private inner class Listening : ServerSocket() {
        override fun accept(): Socket = Tracked().also { implAccept(it) }
    }

    override fun createServerSocket(): ServerSocket = Listening()

    override fun createServerSocket(port: Int): ServerSocket =
        Listening().apply { bind(InetSocketAddress(port)) }

    override fun createServerSocket(port: Int, backlog: Int): ServerSocket =
        Listening().apply { bind(InetSocketAddress(port), backlog) }

    override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?): ServerSocket =
        Listening().apply { bind(InetSocketAddress(address, port), backlog) }
}
