/*
 * Checks both states of the server name: with no answer it reads not_connected by a red dot and a
 * dialog opens, which a click on the name reopens; once a datagram carrying a name reaches port
 * 18256, the name shows by a green dot and the dialog stays closed.
 */
package mohammad.adib.trakpad

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** The app's own trakpad-ack comes back on 127.0.0.1; the test answers as the server, taken by the next heartbeat. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @Test
    fun noAnswerShowsNotConnectedAndDialogThenAnswerShowsServerName() {
        val activity = launch("127.0.0.1").get()
        val serverName = activity.findViewById<TextView>(R.id.serverName)
        // Compares constant states, since each getDrawable call gives a new Drawable object.
        fun dotIs(id: Int) = serverName.compoundDrawables[0].constantState == activity.getDrawable(id)!!.constantState

        runLooper(5000) { serverName.text.isNotEmpty() }
        assertEquals(activity.getString(R.string.not_connected), serverName.text.toString())
        assertTrue(dotIs(R.drawable.red_dot))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        // While not connected, a click on the name must show the same dialog again.
        serverName.performClick()
        assertTrue(dialog.isShowing)

        DatagramSocket().use {
            val name = "TestServer".toByteArray()
            it.send(DatagramPacket(name, name.size, InetAddress.getLoopbackAddress(), 18256))
        }
        runLooper(12000) { serverName.text == "TestServer" }
        assertEquals("TestServer", serverName.text.toString())
        assertTrue(dotIs(R.drawable.green_dot))
        assertFalse(dialog.isShowing)
        serverName.performClick()
        assertFalse(dialog.isShowing)
    }
}
