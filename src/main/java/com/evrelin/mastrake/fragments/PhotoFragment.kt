/*
 * Shows one image file inside a DoodlePhotoView and decides, when the view is created, whether
 * photo taps are handled. create stores the file path and the touch flag in the fragment
 * arguments. onCreateView reads the flag and builds either a DoodlePhotoView or a
 * NoTapDoodlePhotoView. onViewCreated then loads the file, or a placeholder drawable if there is
 * none, into that view with Glide, centre-cropped.
 */
package com.evrelin.mastrake.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evrelin.mastrake.R
import com.evrelin.mastrake.utils.DoodlePhotoView
import com.evrelin.mastrake.utils.NoTapDoodlePhotoView
import com.bumptech.glide.Glide
import java.io.File

class PhotoFragment : Fragment() {

    /**
     * Assigned only in onCreateView, so reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var thisFragmentDoodleView : DoodlePhotoView
    var photoFragAllowTouch = false
    var lastXTouch = 0.0f
    var lastYTouch = 0.0f

    companion object {
        private const val FILE_NAME_KEY = "file_name"
        private const val ALLOW_TOUCH_KEY = "allow_touch"
        private const val TAG = "PhotoFragment"


        /**
         * The path and allowTouch go into the arguments, so a fragment the system makes again
         * keeps both; onCreateView reads allowTouch to pick the view type.
         */
        fun create(image: File, allowTouch: Boolean): PhotoFragment {
            val fragment = PhotoFragment()
            val bundle = Bundle()
            bundle.putString(FILE_NAME_KEY, image.absolutePath)
            bundle.putBoolean(ALLOW_TOUCH_KEY, allowTouch)
            fragment.arguments = bundle
            // Setting the field as well makes the flag right before arguments are read, though
            // onCreateView reads it again from the arguments.
            fragment.photoFragAllowTouch = allowTouch
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): DoodlePhotoView {
        // The argument value wins, and the current field is only the fallback when the key is
        // missing.
        arguments?.let { photoFragAllowTouch = it.getBoolean(ALLOW_TOUCH_KEY, photoFragAllowTouch) }

        thisFragmentDoodleView = if (photoFragAllowTouch) {
            DoodlePhotoView(context)
        } else {
            NoTapDoodlePhotoView(context)
        }

        return thisFragmentDoodleView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments at all nothing is loaded, and the view stays blank.
        val arguments = arguments ?: return
        // Fall back to the placeholder drawable when no file was passed
        val content = arguments.getString(FILE_NAME_KEY)?.let { File(it) } ?: R.drawable.ic_photo

        Glide
            .with(view)
            .load(content)
            .centerCrop()
            .into(view as DoodlePhotoView)
    }

}
