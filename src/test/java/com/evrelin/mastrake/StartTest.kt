/*
 * Checks the screen that launch opens: the navigation host shows the gallery, with one read-only
 * page per photo in the output folder. The test waits until the first page has loaded its image.
 */
package com.evrelin.mastrake

import androidx.viewpager.widget.ViewPager
import com.evrelin.mastrake.fragments.GalleryFragment
import com.evrelin.mastrake.utils.NoTapDoodlePhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsTheGalleryWithThePhotosOfTheOutputFolder() {
        putPhotos(3)
        val gallery = launch().shownFragment()
        assertTrue(gallery is GalleryFragment)
        val pager = gallery.requireView().findViewById<ViewPager>(R.id.gallery_view_pager)
        assertEquals(3, pager.adapter!!.count)
        // The first page is the pager's first child view, which takes no taps.
        val page = pager.getChildAt(0) as NoTapDoodlePhotoView
        assertTrue(page.awaitPhoto().drawable != null)
    }
}
