/*
 * Holds the helpers the tests share and a manual run against a real network. launch stores the
 * broadcast address and drives MainActivity through setup from the package's launch intent;
 * runLooper alternates short sleeps with draining the main looper, so background work and posted
 * UI work both progress; play dispatches a fixed touch script. Start uses all three, saves a
 * screenshot and plays the script only once connected.
 */
package mohammad.adib.trakpad

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Sets the broadcast address, then starts MainActivity as the launcher does. */
fun launch(broadcast: String): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // commit rather than apply, so the write is done before the activity is built.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("broadcast", broadcast).commit()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Runs the main looper until [done] or [millis] pass. */
fun runLooper(millis: Long, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + millis
    // Checks done before each round and never throws on timeout; callers assert afterwards.
    // runLooper(5000) gives at most about 100 rounds.
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** A finger's part: a drag of three moves, a tap, and a short two-finger tap. */
fun play(touchpad: View) {
    val down = SystemClock.uptimeMillis()
    fun touch(action: Int, vararg points: Float) {
        // Points come in x, y pairs, one per pointer: four floats make two pointers with ids 0 and
        // 1.
        val count = points.size / 2
        val properties = Array(count) { PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(count) { PointerCoords().apply { x = points[2 * it]; y = points[2 * it + 1] } }
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        touchpad.dispatchTouchEvent(event)
        event.recycle()
    }
    // Puts pointer index 1 into the action's index bits, so these events name the second finger.
    val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
    touch(MotionEvent.ACTION_DOWN, 100f, 100f)
    // Moves of 10,5 then 10,5 then 100,-50 from the down point.
    touch(MotionEvent.ACTION_MOVE, 110f, 105f)
    touch(MotionEvent.ACTION_MOVE, 120f, 110f)
    touch(MotionEvent.ACTION_MOVE, 220f, 60f)
    touch(MotionEvent.ACTION_UP, 220f, 60f)
    touch(MotionEvent.ACTION_DOWN, 150f, 150f)
    touch(MotionEvent.ACTION_UP, 150f, 150f)
    touch(MotionEvent.ACTION_DOWN, 150f, 150f)
    touch(MotionEvent.ACTION_POINTER_DOWN or second, 150f, 150f, 200f, 150f)
    touch(MotionEvent.ACTION_POINTER_UP or second, 150f, 150f, 200f, 150f)
    touch(MotionEvent.ACTION_UP, 150f, 150f)
}

/** The start: mvn test -Dtest=Start -Dbroadcast=ADDRESS (README). No test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // The address must come in as the broadcast system property.
        val activity = launch(System.getProperty("broadcast")).get()
        runLooper(15000) { TrakpadApp.instance.connected }
        shadowOf(Looper.getMainLooper()).idle()
        println("serverName shows: " + activity.findViewById<TextView>(R.id.serverName).text)

        val view = activity.window.decorView
        // Real pixels need the NATIVE graphics mode set on the class.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        if (TrakpadApp.instance.connected) {
            play(activity.findViewById(R.id.touchpad))
            runLooper(1000)
        }
    }
}
