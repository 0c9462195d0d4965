/*
 * Lets the user drag a view with a finger, keeping it inside the fragment's root view. It moves
 * the view by the raw-screen distance between touch events. The last touch position is shared
 * state: it starts at the initial point, is reset on each press and moves forward after each move.
 */
package com.tormetor.videocreator.presentation.ui.main

import android.view.MotionEvent
import android.view.View
import geometry.TouchPoint

class DragTouchListener(
    initialPoint: TouchPoint,
    private val fragment: MainFragment
): View.OnTouchListener{
    private var lastTouchX = initialPoint.x.toInt()
    private var lastTouchY = initialPoint.y.toInt()

    /**
     * Returns true for every event, so the view keeps receiving the rest of the gesture.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.rawX.toInt()
                lastTouchY = event.rawY.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                // Raw screen coordinates are used because the view itself moves; coordinates local
                // to the view would shift under the finger.
                val deltaX = event.rawX.toInt() - lastTouchX
                val deltaY = event.rawY.toInt() - lastTouchY
                var left = v.left + deltaX
                var top = v.top + deltaY
                var right = v.right + deltaX
                var bottom = v.bottom + deltaY

                // Keep the dragged view inside the fragment's bounds
                if (left < 0) {
                    left = 0
                    right = v.width + left
                }

                // Each clamp moves both edges so the size is kept. With a 100px view in a
                // 1080px-wide root, a left of 1000 gives right 1100, which clamps to right 1080
                // and left 980.
                if (right > fragment.requireView().width) {
                    right = fragment.requireView().width
                    left = right - v.width
                }

                if (top < 0) {
                    top = 0
                    bottom = v.height + top
                }

                if (bottom > fragment.requireView().height) {
                    bottom = fragment.requireView().height
                    top = bottom - v.height
                }
                v.layout(left, top, right, bottom)
                lastTouchX = event.rawX.toInt()
                lastTouchY = event.rawY.toInt()
            }
        }

        return true
    }
}
