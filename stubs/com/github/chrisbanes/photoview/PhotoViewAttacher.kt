// Stand-in for PhotoView 2 (com.github.chrisbanes.photoview), which no registry here serves;
// written from the calls of DoodlePhotoView and NoTapDoodlePhotoView only.
package com.github.chrisbanes.photoview

import android.graphics.Matrix
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

/**
 * Becomes the image view's touch listener: a confirmed single tap on the photo goes to the tap
 * listener, and a drag pans the photo through the image matrix and goes to the drag listener.
 */
class PhotoViewAttacher(private val imageView: ImageView) : View.OnTouchListener {

    private var onPhotoTapListener: OnPhotoTapListener? = null
    private var onViewDragListener: OnViewDragListener? = null

    private val gestureDetector = GestureDetector(imageView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val drawable = imageView.drawable ?: return false
            // Back from view to drawable coordinates, then to fractions of the drawable's size
            val point = floatArrayOf(e.x, e.y)
            val inverse = Matrix()
            imageView.imageMatrix.invert(inverse)
            inverse.mapPoints(point)
            val x = point[0] / drawable.intrinsicWidth
            val y = point[1] / drawable.intrinsicHeight
            if (x !in 0f..1f || y !in 0f..1f) return false
            onPhotoTapListener?.onPhotoTap(imageView, x, y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val matrix = Matrix(imageView.imageMatrix)
            matrix.postTranslate(-distanceX, -distanceY)
            imageView.imageMatrix = matrix
            onViewDragListener?.onDrag(-distanceX, -distanceY)
            return true
        }
    })

    init {
        imageView.setOnTouchListener(this)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        return true
    }

    fun setOnPhotoTapListener(listener: OnPhotoTapListener) {
        onPhotoTapListener = listener
    }

    fun setOnViewDragListener(listener: OnViewDragListener) {
        onViewDragListener = listener
    }

    fun getSuppMatrix(matrix: Matrix) {
        matrix.set(imageView.imageMatrix)
    }
}
