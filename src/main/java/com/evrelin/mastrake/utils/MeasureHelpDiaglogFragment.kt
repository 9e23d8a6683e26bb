/*
 * Shows a help dialog built from the measure_help_alert_dialog layout, with one button whose
 * handler is empty.
 */
package com.evrelin.mastrake.utils

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment
import com.evrelin.mastrake.R

class MeasureHelpDiaglogFragment : DialogFragment() {

    companion object{
        private const val TAG = "MeasureHelpDiaglogFragment"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(TAG, "onCreateDialog")
        // The builder needs the host activity, so a detached fragment gets an
        // IllegalStateException instead of a dialog.
        return activity?.let{
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            // The parent is null because the dialog supplies its own container for the view.
            builder.setView(inflater.inflate(R.layout.measure_help_alert_dialog, null))
                .setPositiveButton(R.string.measure_help_ok_button) { _, _ ->
                }
            builder.create()
        }?: throw IllegalStateException("Activity cannot be null")
    }
}
