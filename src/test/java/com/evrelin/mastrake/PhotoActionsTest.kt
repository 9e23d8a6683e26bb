/*
 * Checks the actions that change or send the photo files, along with the gallery's read-only
 * pages, against the real output folder. Each test writes JPEGs with putPhotos, launches the app
 * and sorts the photos newest first, which is the pager's order, so photos[0] is the page the
 * editor opens on. The delete helper clicks delete and confirms the dialog. The asserts then check
 * the files on disk, the pager counts, the started intents and which fragment is shown.
 */
package com.evrelin.mastrake

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.evrelin.mastrake.fragments.EditPhotoFragment
import com.evrelin.mastrake.fragments.GalleryFragment
import com.evrelin.mastrake.utils.NoTapDoodlePhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PhotoActionsTest {

    /**
     * A getter, so the folder is looked up, and created if needed, each time it is read.
     */
    private val folder get() = MainActivity.getOutputDirectory(RuntimeEnvironment.getApplication())

    private fun EditPhotoFragment.deleteShownPhoto() {
        click(R.id.edit_delete_button)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun galleryPagesShowThePhotosAndTakeNoPoints() {
        val photos = putPhotos(2).sortedDescending()
        val gallery = launch().shownFragment()
        gallery.requireView().findViewById<ViewPager>(R.id.gallery_view_pager).setCurrentItem(1, false)
        idle()
        val page = gallery.page(photos[1])
        assertTrue(page is NoTapDoodlePhotoView)
        // Gallery pages do not accept taps, so no point is added.
        page.tap(0.5f, 0.5f)
        assertEquals(0, page.numberOfCircles)
    }

    @Test
    fun shareSendsTheShownPhotoThroughTheProvider() {
        val photos = putPhotos(2).sortedDescending()
        val activity = launch()
        activity.openEditor().click(R.id.edit_share_button)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        // The mask isolates the read-grant bit, because other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.evrelin.mastrake.provider", "${uri.scheme}://${uri.authority}")
        // The editor opens on the newest photo, so that is the file the content URI names.
        assertEquals(photos[0].name, uri.lastPathSegment)
    }

    @Test
    fun deleteRemovesTheShownPhotoAndTheLastClosesTheEditor() {
        val photos = putPhotos(2).sortedDescending()
        val activity = launch()
        val editor = activity.openEditor()
        editor.deleteShownPhoto()
        assertFalse(photos[0].exists())
        // The deleted photo's page is gone and one remains; page() below finds the remaining
        // photo's page.
        assertEquals(1, editor.requireView().findViewById<ViewPager>(R.id.edit_photo_view_pager).adapter!!.count)
        editor.page(photos[1])
        editor.deleteShownPhoto()
        assertFalse(photos[1].exists())
        // Deleting the last photo leaves nothing to edit, so the app returns to the gallery.
        assertTrue(activity.shownFragment() is GalleryFragment)
    }

    @Test
    fun withNoPhotosDeleteAndShareAreDisabled() {
        val view = launch().openEditor().requireView()
        assertFalse(view.findViewById<View>(R.id.edit_delete_button).isEnabled)
        assertFalse(view.findViewById<View>(R.id.edit_share_button).isEnabled)
    }

    @Test
    fun saveWritesTheMarkedPhotoAsANewFileAndShowsTheGallery() {
        val photos = putPhotos(1)
        val activity = launch()
        val editor = activity.openEditor()
        val page = editor.page(photos[0])
        for ((x, y) in listOf(0.5f to 0.1f, 0.5f to 0.9f, 0.1f to 0.6f, 0.9f to 0.6f)) page.tap(x, y)
        editor.click(R.id.edit_measure_button)
        val size = page.drawable.intrinsicWidth to page.drawable.intrinsicHeight
        editor.requireView().findViewById<View>(R.id.edit_save_button).performClick()
        // The original stays until its marked-up copy is written, so a failed save loses nothing
        assertTrue(photos[0].exists())
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s of real time. Each shownFragment() call also runs the looper, which
        // lets the save finish and the gallery appear.
        while (activity.shownFragment() !is GalleryFragment && System.currentTimeMillis() < end) Thread.sleep(10)
        assertFalse(photos[0].exists())
        val saved = folder.listFiles()!!.single()
        // The name is four digits, then five dash-separated pairs of digits, then a dash and three
        // digits, with a .jpg extension.
        assertTrue(saved.name.matches(Regex("""\d{4}(-\d\d){5}-\d{3}\.jpg""")))
        val image = ImageIO.read(saved)
        // The saved file keeps the source photo's pixel size, here 400 by 300.
        assertEquals(size, image.width to image.height)
        assertEquals("Picture saved", ShadowToast.getTextOfLatestToast())
        val gallery = activity.shownFragment()
        assertEquals(1, gallery.requireView().findViewById<ViewPager>(R.id.gallery_view_pager).adapter!!.count)
        gallery.page(saved)
    }
}
