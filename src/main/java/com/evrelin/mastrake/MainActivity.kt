package com.evrelin.mastrake

import android.content.Context
import android.os.Bundle
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * The app's photo folder, made when missing: Pictures in the app's external files, or
         * photos in its internal files when there is no external storage. res/xml/file_paths.xml
         * covers both.
         */
        fun getOutputDirectory(context: Context): File =
            (context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                ?: File(context.filesDir, "photos")).apply { mkdirs() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout holds the NavHostFragment, which shows the gallery first
        setContentView(R.layout.activity_main)
    }
}
