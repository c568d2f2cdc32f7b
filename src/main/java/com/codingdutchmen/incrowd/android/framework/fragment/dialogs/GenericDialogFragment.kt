/*
 * Builds an AlertDialog whose title, message and single positive button text come from the
 * fragment's arguments, which newDialog fills in. The click listener is held in a plain field
 * rather than in the arguments, so the fragment has to be made through newDialog.
 */
package com.codingdutchmen.incrowd.android.framework.fragment.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * An alert with a title, a message and one button.
 */
class GenericDialogFragment : DialogFragment() {
    /**
     * Kept outside the arguments bundle, so only the instance newDialog built carries it; while it
     * is null the button just dismisses the dialog.
     */
    private var listener: DialogInterface.OnClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(arguments.getString(TITLE))
            .setMessage(arguments.getString(MESSAGE))
            .setPositiveButton(arguments.getInt(BUTTON), listener)
            .create()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val BUTTON = "button"

        /**
         * The button is a string resource id, stored as an Int and passed to setPositiveButton as
         * a resource.
         */
        fun newDialog(listener: DialogInterface.OnClickListener, title: String?, message: String, @StringRes buttonRes: Int) =
            GenericDialogFragment().apply {
                this.listener = listener
                arguments = bundleOf(TITLE to title, MESSAGE to message, BUTTON to buttonRes)
            }
    }
}
