/*
 * Runs the touchpad screen: it applies the light or dark theme stored in preferences, watches the
 * server-name LiveData to show connection status, and keeps the window in immersive fullscreen. A
 * Timer calls TrakpadApp.startSearch every ten seconds, and the search results come back through
 * onChanged. The no-server dialog is built once and then reused, and a process-wide flag stops it
 * from opening by itself more than once.
 */
package mohammad.adib.trakpad

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import java.util.Timer
import java.util.TimerTask

class MainActivity : AppCompatActivity(), Observer<String> {

    companion object {
        /**
         * This lives in the companion object, so it survives activity recreation for the whole
         * process. After the first automatic popup, the dialog only reopens when the user taps the
         * server name.
         */
        var dialogShown = false
    }

    /**
     * This is created on first need and reused, so repeated disconnects never stack dialogs.
     * onChanged dismisses it once a server name arrives.
     */
    private var serverDialog: AlertDialog? = null
    private var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        applyTheme()
        // applyTheme reads the stored preference rather than a local flag, so it must run after
        // setLightTheme to repaint with the flipped value.
        findViewById<ImageView>(R.id.indicator).setOnClickListener {
            TrakpadApp.instance.setLightTheme(!TrakpadApp.instance.isLightTheme())
            applyTheme()
        }

        // The activity is the lifecycle owner, so updates stop after it is destroyed. Values
        // posted from background threads arrive here on the main thread.
        TrakpadApp.instance.serverNameLiveData.observe(this, this)
        // This first fires at once and then every 10,000 ms. Each search lasts at most about 2.5
        // s, so discovery keeps repeating even while a server is connected.
        timer.scheduleAtFixedRate(Heartbeat(), 0, 10000)

        hideSystemUI()
    }

    private fun applyTheme() {
        val light = TrakpadApp.instance.isLightTheme()
        findViewById<Touchpad>(R.id.touchpad).setBackgroundColor(if (light) Color.WHITE else resources.getColor(R.color.colorPrimary))
        findViewById<ImageView>(R.id.indicator).setColorFilter(if (light) Color.BLACK else Color.WHITE)
        // Light mode gives rgb(200,200,200) on white and dark mode gives rgb(50,50,50), a
        // deliberately faint label in both themes.
        val grey = if (light) 200 else 50
        findViewById<TextView>(R.id.serverName).setTextColor(Color.rgb(grey, grey, grey))
    }

    override fun onChanged(t: String?) {
        val serverName = findViewById<TextView>(R.id.serverName)
        // Null and empty are treated the same way, because startSearch posts null when a search
        // ends with no reply.
        val isEmpty = t == null || t.isEmpty()
        serverName.text = if (isEmpty) getString(R.string.not_connected) else t
        val resId = if (isEmpty) R.drawable.red_dot else R.drawable.green_dot
        serverName.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)

        if (isEmpty) {
            if (!dialogShown) {
                showConnectivityDialog()
            }
        } else {
            serverDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    /**
     * If the clicked view is the server name, this shows the connectivity dialog, and only while
     * disconnected. Any other view opens the info text, with its links made clickable by Linkify.
     */
    fun displayInfo(v: View) {
        if (v.id == R.id.serverName) {
            if (!TrakpadApp.instance.connected) {
                showConnectivityDialog()
            }
        } else {
            val message = SpannableString(getString(R.string.info))
            Linkify.addLinks(message, Linkify.ALL)

            AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .show()
        }
    }

    private fun showConnectivityDialog() {
        if (serverDialog == null) {
            val message = SpannableString(getString(R.string.download_server))
            Linkify.addLinks(message, Linkify.ALL)

            serverDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.no_server_found))
                .setMessage(message)
                .create()
        }

        // The isShowing check avoids calling show on an already visible dialog. dialogShown is set
        // either way.
        if (serverDialog?.isShowing == false) {
            serverDialog?.show()
        }
        dialogShown = true
    }

    private fun showSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * The LAYOUT flags keep the content laid out as if the bars were hidden, so the touchpad size
     * does not jump when the bars appear. The other flags actually hide them.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    /**
     * The system bars can come back after a swipe or a dialog, so immersive mode is reapplied
     * whenever the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * This runs on the Timer's thread. startSearch starts its own threads and returns at once, so
     * the timer is never held up.
     */
    private class Heartbeat : TimerTask() {
        override fun run() {
            TrakpadApp.instance.startSearch()
        }
    }
}
