// Stand-in for PhotoView 2 (com.github.chrisbanes.photoview), which no registry here serves;
// written from the calls of DoodlePhotoView and NoTapDoodlePhotoView only.
package com.github.chrisbanes.photoview

/** Told of each step of a finger dragging over the view, by which the photo is panned. */
fun interface OnViewDragListener {
    fun onDrag(dx: Float, dy: Float)
}
