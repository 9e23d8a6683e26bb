package com.evrelin.mastrake

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.evrelin.mastrake.utils.DoodlePhotoView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
fun launch(): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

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
