package com.ralviria.ctrain_android.customviews

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * The image view of the zoom dialog: the image stays as its scale type fits it until the first
 * pinch, which scales it through the image matrix; one finger then drags it.
 */
class CustomZoomImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    private val zoomMatrix = Matrix()
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // The pinch starts from the matrix the scale type had computed, so the image does not
            // jump when the type changes.
            if (scaleType != ScaleType.MATRIX) {
                zoomMatrix.set(imageMatrix)
                scaleType = ScaleType.MATRIX
            }
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomMatrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            imageMatrix = zoomMatrix
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        // The finger that stays down after a pinch is where the next drag starts.
        val index = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == 0) 1 else 0
        // Dragging needs a pinch to have switched to MATRIX first. Two-finger moves only scale.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 && scaleType == ScaleType.MATRIX) {
            // event.x and event.y are pointer 0, the single finger down.
            zoomMatrix.postTranslate(event.x - lastX, event.y - lastY)
            imageMatrix = zoomMatrix
        }
        lastX = event.getX(index)
        lastY = event.getY(index)
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }
}
