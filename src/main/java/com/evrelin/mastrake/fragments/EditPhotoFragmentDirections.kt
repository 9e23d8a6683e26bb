package com.evrelin.mastrake.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.evrelin.mastrake.R

/** The edit_photo destination's actions, as the Safe Args plugin would make them. */
class EditPhotoFragmentDirections private constructor() {
    companion object {
        fun actionEditPhotoToGallery(): NavDirections =
            ActionOnlyNavDirections(R.id.action_edit_photo_to_gallery)
    }
}
