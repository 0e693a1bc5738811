/*
 * Turns raw touches into short text commands passed to TrakpadApp.dispatchMessage. Moves of the
 * first finger become "dx dy pointers" with an acceleration curve, and every gesture start and end
 * sends "0 0 0". A quick multi-finger touch that barely moves sends "2tap". The GestureDetector is
 * used only to report single taps as "tap".
 */
package mohammad.adib.trakpad

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import kotlin.math.abs

class Touchpad : View, GestureDetector.OnGestureListener {

    /**
     * This is assigned in init, which both constructors call before any touch can arrive.
     */
    private lateinit var gestureDetector: GestureDetectorCompat

    private var downX = 0f
    private var downY = 0f
    private var downTime: Long = 0

    private var lastX = 0f
    private var lastY = 0f

    /**
     * This holds the largest pointer count seen during the current gesture. It is cleared only
     * when the last finger lifts, and it is used to spot a two-finger tap.
     */
    private var totalPointers = 0

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        gestureDetector = GestureDetectorCompat(context, this)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector is fed every event first so it sees the full stream. This view's own
        // handling runs regardless of what the detector returns.
        gestureDetector.onTouchEvent(event)

        val pointerIndex = event.actionIndex
        val pointerId = event.getPointerId(pointerIndex)

        totalPointers = Math.max(totalPointers, event.pointerCount)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // reset sends "0 0 0", so the receiver starts each gesture from zero motion.
                reset()

                if (pointerId == 0) {
                    downX = event.x
                    downY = event.y

                    lastX = downX
                    lastY = downY

                    downTime = System.currentTimeMillis()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // On ACTION_MOVE the action index is always 0. So this tracks the pointer at index
                // 0, and only while its id is still 0, that is, while the first finger stays down.
                if (pointerId == 0) {
                    val dX = event.x - lastX
                    val dY = event.y - lastY

                    // The factor is at least 0.25 and grows with |delta|/50. For dX=10, fX=0.25
                    // and 2.5 is sent; for dX=100, fX=2 and 200 is sent. The factor is always
                    // positive, so the direction is kept.
                    val fX = Math.max(0.25f, abs(dX / 50))
                    val fY = Math.max(0.25f, abs(dY / 50))

                    val pointers = event.pointerCount

                    // The pointer count lets the receiver tell how many fingers moved.
                    TrakpadApp.instance.dispatchMessage("${dX * fX} ${dY * fY} $pointers")

                    lastX = event.x
                    lastY = event.y
                }
            }
            MotionEvent.ACTION_UP -> {
                // ACTION_UP is only delivered for the last finger, so this guard runs once per
                // gesture.
                if (event.pointerCount == 1) {
                    reset()

                    // The margin is half of padding_small in pixels; for example, 16 px gives 8
                    // px.
                    val margin = context.resources.getDimensionPixelSize(R.dimen.padding_small) / 2
                    val stayTime = System.currentTimeMillis() - downTime

                    // A tap counts only if more than one finger took part, and the lifting finger
                    // is within the margin of the first finger's down point on both axes, less
                    // than 200 ms after the first down.
                    if (totalPointers > 1) {
                        if (abs(event.x - downX) < margin &&
                            abs(event.y - downY) < margin &&
                            stayTime < 200) {
                            // 2 finger tap
                            TrakpadApp.instance.dispatchMessage("2tap")
                        }
                    }
                    totalPointers = 0
                }
            }
        }

        return true
    }

    private fun reset() {
        TrakpadApp.instance.dispatchMessage("0 0 0")
    }

    override fun onShowPress(e: MotionEvent?) {
    }

    /**
     * The detector reports a quick tap that did not turn into a scroll or long press, and it is
     * forwarded as "tap".
     */
    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        TrakpadApp.instance.dispatchMessage("tap")
        return true
    }

    override fun onDown(e: MotionEvent?): Boolean {
        return true
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return true
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent?) {
    }
}
