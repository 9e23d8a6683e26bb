/*
 * Holds a circle's centre and radius, but hit tests use only boundingRect, which starts empty, so
 * it matches nothing until a caller sets it.
 */
package com.evrelin.mastrake.utils

import android.graphics.Rect

class CirclePoint(newX: Float, newY: Float, rad: Float) {
    companion object{
        private const val TAG = "CirclePoint"
    }

    var x = 0.0f
    var y = 0.0f
    var radius = 0.0f
    var boundingRect = Rect()

    init {
        x = newX
        y = newY
        radius = rad
    }

    fun pointInside(x: Int, y: Int): Boolean{
        return boundingRect.contains(x, y)
    }
}
