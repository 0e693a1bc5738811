/*
 * Checks the launched screen: it comes from the launcher intent, runs full screen and shows the
 * touchpad, theme button and server name; two clicks on the theme button turn the light preference
 * on and off, with the touchpad going white and back to colorPrimary; and the info button opens a
 * dialog titled with the app name.
 */
package mohammad.adib.trakpad

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Lazy, so the activity starts at its first use; a test that never touched it would still have
     * one launched by leave().
     */
    private val controller by lazy { launch("127.0.0.1") }
    private val activity by lazy { controller.get() }

    /** Leaves the activity, so that a late answer to its search reaches no later test. */
    @After
    fun leave() {
        controller.destroy()
    }

    @Test
    fun launcherOpensFullScreenTouchpadWithThemeButtonAndServerName() {
        assertTrue(activity.intent.hasCategory(Intent.CATEGORY_LAUNCHER))
        assertEquals(MainActivity::class.java.name, activity.intent.component!!.className)
        // Infix and binds tighter than !=, so this tests the full-screen bit of the flags.
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        for (id in intArrayOf(R.id.touchpad, R.id.indicator, R.id.serverName)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
    }

    @Test
    fun themeButtonFlipsLightPreferenceAndTouchpadColour() {
        val touchpad = activity.findViewById<View>(R.id.touchpad)
        val indicator = activity.findViewById<View>(R.id.indicator)
        // The first click must turn light on, so each test expects to start from the dark theme.
        indicator.performClick()
        assertTrue(TrakpadApp.instance.isLightTheme())
        assertEquals(Color.WHITE, (touchpad.background as ColorDrawable).color)
        indicator.performClick()
        assertFalse(TrakpadApp.instance.isLightTheme())
        assertEquals(activity.getColor(R.color.colorPrimary), (touchpad.background as ColorDrawable).color)
    }

    @Test
    fun infoOpensDialogTitledWithAppName() {
        activity.findViewById<View>(R.id.info).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
        assertEquals(activity.getString(R.string.app_name), title.text.toString())
    }
}
