package com.evrelin.mastrake.fragments

import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import androidx.viewpager.widget.ViewPager
import com.evrelin.mastrake.MainActivity
import com.evrelin.mastrake.R
import com.evrelin.mastrake.utils.DoodlePhotoView
import com.evrelin.mastrake.utils.MeasureHelpDiaglogFragment
import com.evrelin.mastrake.utils.padWithDisplayCutout
import com.evrelin.mastrake.utils.showImmersive
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditPhotoFragment : Fragment() {

    // Companion object so we can use static members
    companion object {
        const val TAG = "EditPhotoFragment"

        // Constants for the target position
        const val TOUCH_ADJUST_FACTOR_X = 0.6
        /**
         * These are fractions of the pin's width and height subtracted from the touch point when
         * the pin is dragged.
         */
        const val TOUCH_ADJUST_FACTOR_Y = 0.78

        // Motion sensitivity in px
        const val MOTION_SENSITIVITY = 20

    }

    // Navigation arguments passed to this fragment
    private val args : EditPhotoFragmentArgs by navArgs()

    /**
     * Both are set in onCreate, before onViewCreated reads them.
     */
    private lateinit var rootDirectory : File
    private lateinit var mediaList : MutableList<File>

    // Variables for target position
    private var targetPosX : Float = 200f
    /**
     * These values are only the reference for the first drag threshold check. Afterwards they hold
     * the last accepted raw touch point.
     */
    private var targetPosY : Float = 400f


    /**
     * listFiles returns null when the directory cannot be read, giving an empty list. Extensions
     * are upper-cased with Locale.ROOT so locale casing rules cannot break the match. Files sort
     * in reverse path order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep this fragment, so that when we return we stay on the current view
        retainInstance = true

        // Check if we received an argument, otherwise default to the output directory
        if (args.rootDirectory == null)
            // Get a reference to the output path
            rootDirectory = MainActivity.getOutputDirectory(requireContext())
        else
            rootDirectory = File(args.rootDirectory!!)
 
        // Get all whitelisted files in directory and sort them in descending order
        mediaList = rootDirectory.listFiles { file ->
            EXTENSION_WHITELIST.contains(file.extension.toUpperCase(Locale.ROOT))
        }?.sortedDescending()?.toMutableList() ?: mutableListOf()

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Empty list disables buttons
        if (mediaList.isEmpty()) {
            // With no files there is nothing to share or delete.
            view.findViewById<ImageButton>(R.id.edit_delete_button).isEnabled = false
            view.findViewById<ImageButton>(R.id.edit_share_button).isEnabled = false
        }

        // Populate the ViewPager and implement the cache logic
        val mediaViewPager =
            view.findViewById<ViewPager>(R.id.edit_photo_view_pager).apply {
                // Two pages on each side of the current one stay alive.
                offscreenPageLimit = 2
                adapter = MediaPagerAdapter(childFragmentManager)
            }

        // The adapter hands back the page fragment it holds for the current item, since the
        // pager's children are not in page order.
        fun shownDoodleView() = (mediaViewPager.adapter!!.instantiateItem(mediaViewPager, mediaViewPager.currentItem) as PhotoFragment).thisFragmentDoodleView

        // Make sure that the cutout "safe area" avoids the screen notch if any
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The display cutout API exists from API 28.
            view.findViewById<View>(R.id.edit_cutout_safe_area)
                    .padWithDisplayCutout()
        }

        // Handle back buttons click events
        view.findViewById<ImageButton>(R.id.edit_back_button).setOnClickListener {
            Navigation.findNavController(requireActivity(), R.id.fragment_container).navigateUp()
        }

        /***************************************************************
                                        Measure Help Button
         ***************************************************************/
        view.findViewById<FloatingActionButton>(R.id.edit_help_button).setOnClickListener {
            val measureHelpDiaglogFragment = MeasureHelpDiaglogFragment()
            // This throws if the context is not an AppCompatActivity.
            measureHelpDiaglogFragment.show((context as AppCompatActivity).supportFragmentManager, "Help Fragment")
        }

        /***************************************************************
                                        Handle share button
         ***************************************************************/
        view.findViewById<ImageButton>(R.id.edit_share_button).setOnClickListener {
            // Share the results
            mediaList.getOrNull(mediaViewPager.currentItem)?.let { mediaFile ->

                // Create a sharing intent
                val intent = Intent().apply {
                    // This is null for an unknown extension, which leaves the intent without a
                    // type.
                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mediaFile.extension)

                    // The authority must match a FileProvider declared for the app, and the file
                    // must lie under one of its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    val uri = FileProvider.getUriForFile(view.context, "com.evrelin.mastrake.provider", mediaFile)

                    putExtra(Intent.EXTRA_STREAM, uri)
                    type = mimeType
                    action = Intent.ACTION_SEND
                    // This lets the chosen app read the content URI without storage permission.
                    // Assigning flags replaces any flags set earlier.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }

                startActivity( Intent.createChooser(intent, getString(R.string.share_hint)) )

            }
        }

        /***************************************************************
                                        Handle Delete Circles
         ***************************************************************/
        view.findViewById<ImageButton>(R.id.edit_circle_delete_button).setOnClickListener{
            Log.d(TAG, "Handle delete circle button press")
            val selectedView = shownDoodleView()
            // If a circle is selected, delete it, if not, offer to delete all of them
            if (selectedView.selectedCircle != DoodlePhotoView.NullCirclePoint) {
                selectedView.deleteSelected()

            } else {
                val dialog = AlertDialog.Builder(
                    view.context,
                    android.R.style.Theme_Material_Dialog
                )
                    .setTitle(getString(R.string.circle_delete_dialog_title))
                    .setMessage(getString(R.string.cicrle_delete_dialog_message))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(
                        android.R.string.yes
                    ) { _, _ ->
                        selectedView.deleteAllCircles()
                    }
                    .setNegativeButton(android.R.string.no, null)
                    .create()

                dialog.showImmersive()
            }
        }

        /***************************************************************
                                        Handle Measure button
         ***************************************************************/
        view.findViewById<ImageButton>(R.id.edit_measure_button).setOnClickListener {
            Log.d(TAG, "Handle measure button press")

            val selectedView = shownDoodleView()

            // Check number of circles
            if (selectedView.numberOfCircles == 4) {
                selectedView.measure()

            } else {
                val dialog = AlertDialog.Builder(
                    view.context,
                    android.R.style.Theme_Material_Dialog
                )
                    .setTitle(getString(R.string.measure_circle_number_title))
                    .setMessage(getString(R.string.measure_circle_number_message))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(
                        android.R.string.yes
                    ) { _, _ ->
                    }

                    .create()

                dialog.showImmersive()

            }
        }

        // Handle delete button press
        view.findViewById<ImageButton>(R.id.edit_delete_button).setOnClickListener {
            // getOrNull makes this a no-op when the list is empty or the index is out of range.
            mediaList.getOrNull(mediaViewPager.currentItem)?.let { mediaFile ->

                AlertDialog.Builder(view.context, android.R.style.Theme_Material_Dialog)
                        .setTitle(getString(R.string.delete_title))
                        .setMessage(getString(R.string.delete_dialog))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes) { _, _ ->

                            // Delete current photo
                            mediaFile.delete()

                            // Let the media scanner know about the deletion
                            MediaScannerConnection.scanFile(
                                    view.context, arrayOf(mediaFile.absolutePath), null, null)

                            // Notify the adapter that the media list has changed
                            mediaList.removeAt(mediaViewPager.currentItem)
                            mediaViewPager.adapter?.notifyDataSetChanged()

                            // If all photos have been deleted, return to camera
                            if (mediaList.isEmpty()) {
                                // With no files left there is no page to show, so the screen
                                // closes.
                                Navigation.findNavController(
                                        requireActivity(), R.id.fragment_container).navigateUp()
                            }

                        }
                        .setNegativeButton(android.R.string.no, null)
                        .create().showImmersive()
            }

        }

        /***************************************************************
                                Handle save button
         ***************************************************************/

        view.findViewById<ImageButton>(R.id.edit_save_button).setOnClickListener {
            // The current file is removed from disk only once the doodle view has written its copy
            // into rootDirectory. mediaList is not updated here: a saved photo closes the screen.
            Log.d(TAG, "Save button pressed")

            // The original image, deleted after the save
            val originalFile = mediaList.getOrNull(mediaViewPager.currentItem)

            // We know we are using the doodle layout for this fragment
            val selectedView = shownDoodleView()

            // Save in a coroutine on the main dispatcher
            CoroutineScope(Dispatchers.Main).launch {
                if (selectedView.saveToFile(rootDirectory)) originalFile?.delete()
            }

        }

        /***************************************************************
                                Handle pin button
         ***************************************************************/
        view.findViewById<ImageButton>(R.id.edit_pin_button).setOnClickListener {
            Log.d(TAG, "Pin button press")

            val selectedView = shownDoodleView()

            val pinView = view.findViewById<ImageView>(R.id.edit_overlay_image_view)

            // Get the pins size
            val pinWidth = pinView.width
            val pinHeight = pinView.height

            // Dispatch a tap at the pin's centre to the doodlePhotoView
            val downTime = SystemClock.uptimeMillis()

            // Both events share downTime so the view reads them as one tap. Width/2 is integer
            // division, so with a width of 81 and x of 300 the tap lands at 340.
            val downEvent = MotionEvent.obtain(downTime,
                SystemClock.uptimeMillis()+100,
                MotionEvent.ACTION_DOWN,
                pinView.x + pinWidth/2,
                pinView.y + pinHeight/2,
                0
            )

            val upEvent = MotionEvent.obtain(downTime,
                SystemClock.uptimeMillis()+100,
                MotionEvent.ACTION_UP,
                pinView.x + pinWidth/2,
                pinView.y + pinHeight/2,
                0
            )

            // send down first
            selectedView.dispatchTouchEvent(downEvent)

            // Send up last
            selectedView.dispatchTouchEvent(upEvent)


        }

        // Handle pin drag
        view.findViewById<ImageView>(R.id.edit_overlay_image_view).setOnTouchListener { v, event ->


            // Debug logging
            Log.d(TAG, "Target touched!")



            // Get the pins size
            val pinWidth = v.width
            val pinHeight = v.height

            // Get the execution type
            when (event.action) {

                MotionEvent.ACTION_MOVE -> {
                    // The pin moves only once the finger is more than 20 px from the last accepted
                    // point on either axis. From the start value 200, a rawX of 215 is ignored and
                    // 225 is accepted.
                    if ( abs(event.rawX - targetPosX) > MOTION_SENSITIVITY ||
                        abs(event.rawY - targetPosY) > MOTION_SENSITIVITY ) {

                        targetPosX = event.rawX
                        targetPosY = event.rawY

                        // rawX/rawY are screen coordinates, and the pin's top-left goes to the
                        // touch point less 0.6 of its width and 0.78 of its height. With a width
                        // of 100 and a rawX of 500, the start margin becomes 440.
                        val adjustedRawX = (event.rawX - pinWidth * TOUCH_ADJUST_FACTOR_X)
                        val adjustedRawY = (event.rawY - pinHeight * TOUCH_ADJUST_FACTOR_Y)

                        val set = ConstraintSet()
                        val layout = view.findViewById<ConstraintLayout>(R.id.edit_photo_contrained_layout)
                        set.clone(layout)
                        // clone copies the layout's current constraints so only the pin's top and
                        // start margins change when applyTo replaces them.
                        set.connect(v.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, adjustedRawY.toInt() )
                        set.connect(v.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, adjustedRawX.toInt() )
                        set.applyTo(layout)

                    }

                }

            }

            // Always return true
            // If you return false, the down event will pass through
            true
        }


    }

    /**
     * getCount reads mediaList live, so removals from it show up on the next notifyDataSetChanged.
     * Only the current page's fragment is resumed.
     */
    inner class MediaPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount() : Int = mediaList.size

        override fun getItem(position: Int) : Fragment = PhotoFragment.create(mediaList[position], true)

        /**
         * POSITION_NONE makes the pager discard and rebuild every page on notifyDataSetChanged, so
         * after a removal no page keeps showing a file that has shifted or gone.
         */
        override fun getItemPosition(obj: Any): Int = POSITION_NONE
    }


}
