/*
 * A DoodlePhotoView whose attacher gets a photo tap listener that only logs; PhotoFragment uses it
 * when touch is not allowed.
 */
package com.evrelin.mastrake.utils

import android.content.Context
import android.util.Log

class NoTapDoodlePhotoView (context: Context?): DoodlePhotoView(context) {

    companion object{
        private const val TAG = "NoTapDoodlePhotoView"
    }

    init {
        doodlePhotoViewAttacher.setOnPhotoTapListener { _, _ , _ ->
            Log.d(TAG, "setOnPhotoTapListener")
        }
    }
}
