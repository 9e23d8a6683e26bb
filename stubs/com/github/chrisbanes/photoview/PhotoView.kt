// Stand-in for PhotoView 2 (com.github.chrisbanes.photoview), which no registry here serves;
// written from the calls of DoodlePhotoView and NoTapDoodlePhotoView only.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.widget.ImageView

/** An ImageView whose image matrix is the supplementary (zoom and pan) matrix. */
open class PhotoView(context: Context?) : ImageView(context) {

    init {
        scaleType = ScaleType.MATRIX
    }

    fun getSuppMatrix(matrix: Matrix) {
        matrix.set(imageMatrix)
    }

    fun setSuppMatrix(matrix: Matrix): Boolean {
        imageMatrix = matrix
        return true
    }
}
