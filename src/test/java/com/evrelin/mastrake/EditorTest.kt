/*
 * Drives the photo editor through the launched activity the way a user would and checks what each
 * control does. Every test first fills the output folder through putPhotos, launches MainActivity,
 * opens the editor from the gallery, and finds the page for one photo by its file. The tests then
 * tap, drag and click, and run the main looper after each step so that posted work ends before the
 * asserts. Most checks read the page's own state: the circle count, the selected circle, the last
 * touch and the paint, plus the dialogs and toasts it produces.
 */
package com.evrelin.mastrake

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.evrelin.mastrake.fragments.GalleryFragment
import com.evrelin.mastrake.utils.DoodlePhotoView
import com.evrelin.mastrake.utils.MeasureHelpDiaglogFragment
import com.evrelin.mastrake.utils.NoTapDoodlePhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class EditorTest {

    /**
     * Null when no dialog has been shown since the last ShadowDialog.reset(), which the tests use
     * to prove that no dialog appeared.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /**
     * Runs the looper after the click so that what the positive button did is in place before the
     * next assert.
     */
    private fun AlertDialog.yes() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun editButtonOpensTheSamePhotosOnDoodlePages() {
        val photos = putPhotos(3)
        val controller = launchController()
        val editor = controller.get().openEditor()
        // The pager has one page per JPEG in the folder, so the three photos give a count of
        // three.
        assertEquals(3, editor.requireView().findViewById<ViewPager>(R.id.edit_photo_view_pager).adapter!!.count)
        val page = editor.page(photos.last())
        assertTrue(page !is NoTapDoodlePhotoView)
        assertTrue(page.drawable != null)
        // Made again by the system, as after a rotation, the pages still take points
        assertTrue(controller.recreate().get().shownFragment().page(photos.last()) !is NoTapDoodlePhotoView)
    }

    @Test
    fun tapsAddSelectAndDeselectPointsAndAFifthIsRefused() {
        val photos = putPhotos(1)
        val page = launch().openEditor().page(photos[0])
        // Three taps on one spot in turn add a point, select it and deselect it, so the count
        // stays 1 throughout.
        page.tap(0.2f, 0.2f)
        assertEquals(1, page.numberOfCircles)
        page.tap(0.2f, 0.2f)
        assertNotEquals(DoodlePhotoView.NullCirclePoint, page.selectedCircle)
        page.tap(0.2f, 0.2f)
        assertEquals(DoodlePhotoView.NullCirclePoint, page.selectedCircle)
        // One point plus four more would make five, so the last tap is turned away: the count
        // stops at 4 and the toast explains why.
        for (y in listOf(0.4f, 0.6f, 0.8f, 0.9f)) page.tap(0.7f, y)
        assertEquals(4, page.numberOfCircles)
        assertEquals("Maximum points already added", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun draggingThePinMovesItAndThePinButtonAddsAPointUnderItsCentre() {
        val photos = putPhotos(1)
        val editor = launch().openEditor()
        val page = editor.page(photos[0])
        val pin = editor.requireView().findViewById<ImageView>(R.id.edit_overlay_image_view)
        val time = SystemClock.uptimeMillis()
        // Each move uses one fixed event time, and the looper runs after it so the pin's new
        // position is laid out.
        fun drag(x: Float, y: Float) {
            pin.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0))
            idle()
        }
        val start = pin.x
        drag(215f, 410f)
        // The first move does not shift the pin; the asserts show that only the second one does.
        assertEquals(start, pin.x)
        drag(100f, 150f)
        // The pin's top-left is placed at fixed fractions of its size away from the finger. A
        // 50-wide pin dragged to x 100 sits at 100 - 30 = 70.
        assertEquals((100 - pin.width * 0.6).toInt().toFloat(), pin.x)
        assertEquals((150 - pin.height * 0.78).toInt().toFloat(), pin.y)
        editor.click(R.id.edit_pin_button)
        // Runs the clock 400 ms ahead, as tap() does, before the new point is counted.
        idle(400)
        assertEquals(1, page.numberOfCircles)
        // The point is compared in drawable pixels against the pin's centre in view pixels, within
        // 1, which holds only while the two spaces line up.
        assertEquals(pin.x + pin.width / 2, page.lastXTouch * page.drawable.intrinsicWidth, 1f)
        assertEquals(pin.y + pin.height / 2, page.lastYTouch * page.drawable.intrinsicHeight, 1f)
    }

    @Test
    fun circleDeleteRemovesTheSelectedPointOrAllOnYes() {
        val photos = putPhotos(1)
        val editor = launch().openEditor()
        val page = editor.page(photos[0])
        for (x in listOf(0.2f, 0.5f, 0.8f)) page.tap(x, 0.5f)
        // The tap lands on the middle point and selects it, so the next delete removes only that
        // point, with no dialog.
        page.tap(0.5f, 0.5f)
        editor.click(R.id.edit_circle_delete_button)
        assertEquals(2, page.numberOfCircles)
        assertNull(latestDialog())
        // Nothing is selected now, so delete asks first, and yes clears all the points.
        editor.click(R.id.edit_circle_delete_button)
        latestDialog()!!.yes()
        assertEquals(0, page.numberOfCircles)
    }

    @Test
    fun measureDrawsWithFourPointsAndOtherwiseExplains() {
        val photos = putPhotos(1)
        val editor = launch().openEditor()
        val page = editor.page(photos[0])
        page.tap(0.5f, 0.1f)
        editor.click(R.id.edit_measure_button)
        assertEquals(editor.getString(R.string.measure_circle_number_title), latestDialog()!!.title())
        // Clears the recorded dialogs so that the null check below sees only a dialog shown after
        // this point.
        ShadowDialog.reset()

        for ((x, y) in listOf(0.5f to 0.9f, 0.1f to 0.6f, 0.9f to 0.6f)) page.tap(x, y)
        editor.click(R.id.edit_measure_button)
        assertNull(latestDialog())
        // The dashed red arc is drawn last, and its dash is cleared after it
        assertEquals(Color.RED, page.circlePaint.color)
        // A dash left on the shared paint would also change the circles drawn next, so it must be
        // cleared.
        assertNull(page.circlePaint.pathEffect)

        // Top and foot of the mast also being the leftmost and rightmost points give one line
        page.deleteAllCircles()
        // Here the top and the foot are also the leftmost and rightmost points, so the measure
        // button opens the help dialog instead of drawing.
        for ((x, y) in listOf(0.2f to 0.1f, 0.8f to 0.9f, 0.4f to 0.5f, 0.6f to 0.55f)) page.tap(x, y)
        editor.click(R.id.edit_measure_button)
        assertTrue(editor.requireActivity().supportFragmentManager.findFragmentByTag("Help Fragment")
            is MeasureHelpDiaglogFragment)
    }

    @Test
    fun measureGivesTheAngleBetweenTheMastAndTheLineAcross() {
        val photos = putPhotos(1)
        val page = launch().openEditor().page(photos[0])
        val width = page.drawable.intrinsicWidth.toFloat()
        val height = page.drawable.intrinsicHeight.toFloat()
        // A line across, and a mast leaning 80 degrees from it towards the right
        val foot = floatArrayOf(0.5f * width, 0.9f * height)
        val rad = Math.toRadians(80.0)
        // On the 400 by 300 test photo the foot is at (200, 270). cos 80° ≈ 0.174 and sin 80° ≈
        // 0.985, so the top is at about (234.7, 73.0). The line across is level at y 180.
        val top = floatArrayOf(foot[0] + (200 * cos(rad)).toFloat(), foot[1] - (200 * sin(rad)).toFloat())
        for ((x, y) in listOf(top[0] to top[1], foot[0] to foot[1], 0.1f * width to 0.6f * height, 0.9f * width to 0.6f * height)) {
            // The points are added directly as fractions, so tap timing and hit tests play no
            // part. They go in the order top, foot, then the two ends of the line across.
            page.drawOurCircle(x / width, y / height)
        }
        assertEquals(80.0, page.measure(), 0.5)
    }

    @Test
    fun helpButtonShowsTheHelpDialogWithItsOkButton() {
        putPhotos(1)
        val editor = launch().openEditor()
        editor.click(R.id.edit_help_button)
        val help = editor.requireActivity().supportFragmentManager.findFragmentByTag("Help Fragment") as MeasureHelpDiaglogFragment
        val dialog = help.requireDialog() as android.app.AlertDialog
        val texts = ArrayList<View>()
        // Exactly one view in the dialog's window holds the help text.
        dialog.window!!.decorView.findViewsWithText(texts, editor.getString(R.string.measure_help_text), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, texts.size)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backButtonReturnsToTheGallery() {
        putPhotos(1)
        val activity = launch()
        activity.openEditor().click(R.id.edit_back_button)
        assertTrue(activity.shownFragment() is GalleryFragment)
    }

    @Test
    fun buttonsActOnThePageShownAfterSwiping() {
        val photos = putPhotos(5).sortedDescending()
        val editor = launch().openEditor()
        val pager = editor.requireView().findViewById<ViewPager>(R.id.edit_photo_view_pager)
        // Swiped a page at a time to the last and back to the third, so pages are dropped and made again
        for (item in listOf(1, 2, 3, 4, 3, 2)) pager.setCurrentItem(item, false)
        idle()
        val page = editor.page(photos[2])
        editor.click(R.id.edit_pin_button)
        idle(400)
        assertEquals(1, page.numberOfCircles)
        // Tapping the pin's point selects it, so the delete after it removes only that point.
        page.tap(page.lastXTouch, page.lastYTouch)
        editor.click(R.id.edit_circle_delete_button)
        assertEquals(0, page.numberOfCircles)
        for ((x, y) in listOf(0.5f to 0.1f, 0.5f to 0.9f, 0.1f to 0.6f, 0.9f to 0.6f)) page.tap(x, y)
        editor.click(R.id.edit_measure_button)
        assertEquals(Color.RED, page.circlePaint.color)
    }
}
