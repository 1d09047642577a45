/*
 * Drags a floating overlay view with the finger and treats a release without dragging as a tap. On
 * down, the finger's raw position and the layout position are saved into the shared Ref holders.
 * On move, the new position is computed from those saved values. On up, the listener either stores
 * x in prefs or runs onTap.
 */
package de.eltezo.verkehr

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import kotlin.jvm.internal.Ref

/** Verschiebt die schwebende Blase mit dem Finger; ein kurzes Antippen löst onTap aus. */
class BubbleTouchListener(
        val downRawX: Ref.FloatRef,
        val downRawY: Ref.FloatRef,
        val startX: Ref.IntRef,
        val params: WindowManager.LayoutParams,
        val startY: Ref.IntRef,
        val moved: Ref.BooleanRef,
        val onTap: Runnable,
        val context: Context,
        val tapSlop: Int,
        val edge: Int,
        val prefs: Prefs
) : View.OnTouchListener {
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        return when (e.action) {
            MotionEvent.ACTION_DOWN -> { downRawX.element = e.rawX; downRawY.element = e.rawY; startX.element = params.x; startY.element = params.y; moved.element = false; true }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.rawX - downRawX.element; val dy = e.rawY - downRawY.element
                // Dragging starts once |dx|+|dy| exceeds tapSlop (tapSlop 10, dx 6, dy 5 gives 11,
                // so it is a drag) and stays on until the next down.
                if (!moved.element && kotlin.math.abs(dx) + kotlin.math.abs(dy) > tapSlop) {
                    moved.element = true
                }
                if (moved.element) {
                    // Blase bleibt innerhalb des Bildschirmrands.
                    params.x = (startX.element + dx).toInt().coerceIn(edge, (context.resources.displayMetrics.widthPixels - v.width - edge).coerceAtLeast(edge))
                    // y has no lower limit, and the view may slide up by half its height past the
                    // top.
                    params.y = (startY.element + dy).toInt().coerceAtLeast(-v.height / 2)
                    context.getSystemService(WindowManager::class.java)!!.updateViewLayout(v, params)
                }
                true
            }
            MotionEvent.ACTION_UP -> {
                // Only x is persisted; y is not saved.
                if (moved.element) prefs.bubbleX = params.x
                else onTap.run()
                true
            }
            else -> false
        }
    }
}
