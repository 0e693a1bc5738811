/*
 * Holds the app-wide singleton that owns preferences and all UDP networking. startSearch
 * broadcasts "trakpad-ack" up to five times, while receiveResponses listens on the shared bound
 * socket. The first other reply sets the server address and posts its sanitized text as the server
 * name. dispatchMessage then sends each command to that address on the same port. The volatile
 * flags searching and connected are shared between these threads and the UI.
 */
package mohammad.adib.trakpad

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import androidx.lifecycle.MutableLiveData
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

class TrakpadApp : Application() {

    companion object {
        /**
         * This is set in onCreate, which runs before any activity, so other classes can always
         * reach it through instance.
         */
        lateinit var instance: TrakpadApp
            private set
    }

    @Volatile var searching: Boolean = false
    @Volatile var connected: Boolean = false

    private lateinit var preferences: SharedPreferences
    /**
     * This stays null until a server replies. While it is null, dispatchMessage silently drops
     * messages.
     */
    private var ip: InetAddress? = null
    private var socket: DatagramSocket? = null
    /**
     * The preference is re-read on every access, so a changed broadcast address takes effect on
     * the next packet.
     */
    private val broadcast get() = InetAddress.getByName(preferences.getString("broadcast", "255.255.255.255"))

    var serverNameLiveData: MutableLiveData<String> = MutableLiveData()

    /**
     * One port serves for listening, for discovery broadcasts and for sending commands.
     */
    private val port = 18256

    override fun onCreate() {
        super.onCreate()
        instance = this

        try {
            // The socket is bound on all interfaces. The 1000 ms timeout lets the receive loop
            // recheck searching at least once a second. If binding fails, socket stays null and
            // startSearch does nothing.
            socket = DatagramSocket(port, InetAddress.getByName("0.0.0.0"))
            socket?.broadcast = true
            socket?.soTimeout = 1000
        } catch (e: Exception) {
            e.printStackTrace()
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this)
    }

    internal fun setServer(ip: InetAddress?) {
        this.ip = ip
    }

    internal fun setServerName(name: String?) {
        // postValue is used because callers are background threads. Several quick posts may merge
        // into only the latest value.
        serverNameLiveData.postValue(name)
    }

    fun setLightTheme(light: Boolean) {
        preferences.edit().putBoolean("light", light).apply()
    }

    fun isLightTheme(): Boolean {
        return preferences.getBoolean("light", false)
    }

    fun dispatchMessage(message: String) {
        // Each message gets its own thread and throwaway socket, so UI callers never block.
        // Because the threads run independently, packets may go out in any order.
        ip?.let {
            Thread {
                val datagramSocket = DatagramSocket()

                val bytes = message.toByteArray()
                val packet = DatagramPacket(bytes, bytes.size, ip, port)
                try {
                    datagramSocket.send(packet)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    datagramSocket.close()
                }
            }.start()
        }
    }

    fun startSearch() {
        socket?.let {
            // This is set before either thread starts, so the receiver loop is guaranteed to
            // enter.
            searching = true
            Thread {
                connected = false
                // Broadcast loop
                var retries = 0
                // The loop sends at most 5 broadcasts 500 ms apart, about 2.5 s in all, and ends
                // early once the receiver clears searching.
                while (searching && retries < 5) {
                    val datagramSocket = DatagramSocket()
                    // The bound socket on this same port also hears these broadcasts, which is why
                    // receiveResponses ignores messages starting with "trakpad-ack".
                    val bytes = "trakpad-ack".toByteArray()
                    val packet =
                        DatagramPacket(bytes, bytes.size, broadcast, port)
                    try {
                        datagramSocket.send(packet)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        datagramSocket.close()
                    }

                    Thread.sleep(500)
                    retries++
                }
                searching = false
                // With no reply, the target is cleared and null is posted, so MainActivity shows
                // the not-connected state.
                if (!connected) {
                    setServer(null)
                    setServerName(null)
                }
            }.start()
            receiveResponses()
        }
    }

    private fun receiveResponses() {
        socket?.let { datagramSocket ->
            Thread {
                while (searching) {
                    val recvBuf = ByteArray(2048)
                    val packet = DatagramPacket(recvBuf, recvBuf.size)
                    try {
                        datagramSocket.receive(packet)
                    } catch (e: SocketTimeoutException) {
                        continue
                    }
                    // String(recvBuf) decodes the whole 2048-byte buffer, including its trailing
                    // zero bytes. The filter strips those, along with anything other than letters,
                    // digits, '-', '_', space and '|'.
                    val message = String(recvBuf)
                        .filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == ' ' || it == '|' }
                    Log.d("Trakpad UDP", "Received message $message from ${packet.address}")

                    // Any other message is taken as a server reply. Its sender becomes the target,
                    // its text becomes the display name, and both loops stop.
                    if (!message.startsWith("trakpad-ack")) {
                        setServer(packet.address)
                        setServerName(message)
                        searching = false
                        connected = true
                    }
                }
            }.start()
        }
    }
}
