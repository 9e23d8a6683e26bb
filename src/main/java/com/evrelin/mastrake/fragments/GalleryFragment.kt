package com.evrelin.mastrake.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager
import com.evrelin.mastrake.MainActivity
import com.evrelin.mastrake.R
import java.util.Locale

// The upper-case extensions of the photos the app shows
val EXTENSION_WHITELIST = arrayOf("JPG")

/**
 * The graph's start: pages through the output folder's photos, newest first, without taps, and
 * opens the editor on them.
 */
class GalleryFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_gallery, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listed each time the view is made, so a photo saved or deleted in the editor shows
        val mediaList = MainActivity.getOutputDirectory(requireContext()).listFiles { file ->
            EXTENSION_WHITELIST.contains(file.extension.uppercase(Locale.ROOT))
        }?.sortedDescending() ?: emptyList()

        view.findViewById<ViewPager>(R.id.gallery_view_pager).adapter =
            object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount(): Int = mediaList.size
                override fun getItem(position: Int): Fragment = PhotoFragment.create(mediaList[position], false)
            }

        view.findViewById<Button>(R.id.gallery_edit_button).setOnClickListener {
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                .navigate(R.id.action_gallery_to_edit_photo)
        }
    }
}
