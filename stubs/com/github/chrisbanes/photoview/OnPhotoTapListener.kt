// Stand-in for PhotoView 2 (com.github.chrisbanes.photoview), which no registry here serves;
// written from the calls of DoodlePhotoView and NoTapDoodlePhotoView only.
package com.github.chrisbanes.photoview

import android.widget.ImageView

/** Told of a confirmed single tap on the photo; x and y are fractions (0..1) of its size. */
fun interface OnPhotoTapListener {
    fun onPhotoTap(view: ImageView?, x: Float, y: Float)
}
