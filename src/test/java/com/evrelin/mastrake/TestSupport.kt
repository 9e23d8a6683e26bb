package com.evrelin.mastrake

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.evrelin.mastrake.fragments.EditPhotoFragment
import com.evrelin.mastrake.fragments.PhotoFragment
import com.evrelin.mastrake.utils.DoodlePhotoView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Puts `count` JPEG photos in the app's output folder, named so that they sort in that order. */
fun putPhotos(count: Int): List<File> {
    val folder = MainActivity.getOutputDirectory(RuntimeEnvironment.getApplication())
    return (1..count).map { n ->
        File(folder, "2026-01-0$n.jpg").also {
            ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }
    }
}

/** Launches MainActivity as Android launches an app. */
fun launchController(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()

fun launch(): MainActivity = launchController().get()

fun MainActivity.shownFragment(): Fragment {
    idle()
    val host = supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment
    return host.childFragmentManager.primaryNavigationFragment!!
}

fun idle(millis: Long = 0) {
    if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits until Glide has set the view's photo and the view has kept its original. */
fun DoodlePhotoView.awaitPhoto(): DoodlePhotoView {
    val end = System.currentTimeMillis() + 5000
    while (drawable == null && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        idle()
    }
    idle(20)
    return this
}

/** Opens the editor from the gallery's edit button. */
fun MainActivity.openEditor(): EditPhotoFragment {
    shownFragment().requireView().findViewById<Button>(R.id.gallery_edit_button).performClick()
    return shownFragment() as EditPhotoFragment
}

/** The page that shows `file`, found by its fragment's arguments rather than the pager's order. */
fun Fragment.page(file: File): DoodlePhotoView =
    childFragmentManager.fragments.filterIsInstance<PhotoFragment>()
        .first { it.requireArguments().getString("file_name") == file.absolutePath }
        .thisFragmentDoodleView.awaitPhoto()

fun Fragment.click(id: Int) {
    requireView().findViewById<View>(id).performClick()
    idle()
}

/** A single tap at fractions of the photo, confirmed once the double-tap time has passed. */
fun View.tap(x: Float, y: Float) {
    val photo = (this as DoodlePhotoView).drawable
    val time = SystemClock.uptimeMillis()
    for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        dispatchTouchEvent(MotionEvent.obtain(time, time, action, x * photo.intrinsicWidth, y * photo.intrinsicHeight, 0))
    }
    idle(400)
}
