/*
 * Plays the shared gesture script on the touchpad with the app pointed at a loopback socket, then
 * reads eleven datagrams and compares them sorted, so their order is not checked. The 5 s receive
 * timeout makes a missing datagram fail the test instead of blocking it.
 */
package mohammad.adib.trakpad

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** The test holds UDP 18256 on 127.0.0.1 as the server, before the app would. */
@RunWith(RobolectricTestRunner::class)
class GestureTest {
    companion object {
        private lateinit var server: DatagramSocket

        @BeforeClass
        @JvmStatic
        fun bindServer() {
            server = DatagramSocket(18256, InetAddress.getLoopbackAddress())
            server.soTimeout = 5000
        }
    }

    @Test
    fun dragTapAndTwoFingerTapReachTheServer() {
        val activity = launch("127.0.0.1").get()
        TrakpadApp.instance.setServer(server.localAddress)
        // Counts this process's open descriptors, to see whether sending leaves sockets open.
        val openFiles = { File("/proc/self/fd").list()!!.size }
        val before = openFiles()
        play(activity.findViewById(R.id.touchpad))

        val received = List(11) {
            val packet = DatagramPacket(ByteArray(2048), 2048)
            server.receive(packet)
            String(packet.data, 0, packet.length)
        }
        val expected = List(6) { "0 0 0" } + listOf("2.5 1.25 1", "2.5 1.25 1", "200.0 -50.0 1", "tap", "2tap")
        assertEquals(expected.sorted(), received.sorted())
        runLooper(2000) { openFiles() <= before }
        // After up to 2 s of looping, eleven sends must not have left eleven descriptors open.
        assertTrue(openFiles() < before + 11)
    }
}
