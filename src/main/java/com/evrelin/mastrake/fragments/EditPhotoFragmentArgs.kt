package com.evrelin.mastrake.fragments

import android.os.Bundle
import androidx.navigation.NavArgs

/** The edit_photo destination's arguments, as the Safe Args plugin would make them. */
data class EditPhotoFragmentArgs(val rootDirectory: String? = null) : NavArgs {
    companion object {
        // navArgs() finds this by reflection
        @JvmStatic
        fun fromBundle(bundle: Bundle): EditPhotoFragmentArgs =
            EditPhotoFragmentArgs(bundle.getString("rootDirectory"))
    }
}
