/*
 * Shows any layout in a bottom sheet with rounded corners: newInstance stores the layout id in the
 * arguments, onCreateView inflates it, and the listener then fills the inflated view; onStart
 * swaps the sheet's background and onDismiss tells the listener. The listener must be set before
 * the view is created, or it never receives the view.
 */
package com.payu.ui.model.widgets

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.ui.R

/**
 * A bottom sheet with rounded top corners showing the layout it was made for. Once its view is
 * made (after show), the listener fills it; the listener is told when the sheet closes.
 */
class RoundedCornerBottomSheet : BottomSheetDialogFragment() {
    @JvmField
    var listener: OnBottomSheetListener? = null

    fun setListener(listener: OnBottomSheetListener) {
        this.listener = listener
    }

    /**
     * requireArguments throws when the sheet was made without newInstance, since only newInstance
     * sets the layout id.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(requireArguments().getInt(LAYOUT_ID), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listener?.getInflatedView(view, this)
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart, once the dialog has its views; when no sheet container is found, the
        // default background stays.
        dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?.setBackgroundResource(R.drawable.payu_bottom_sheet_background)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.handleBottomSheetClose()
    }

    interface OnBottomSheetListener {
        fun getInflatedView(view: View, bottomSheet: RoundedCornerBottomSheet)
        fun handleBottomSheetClose()
    }

    companion object {
        private const val LAYOUT_ID = "layoutId"

        fun newInstance(layoutId: Int) = RoundedCornerBottomSheet().apply {
            arguments = Bundle().apply { putInt(LAYOUT_ID, layoutId) }
        }
    }
}
