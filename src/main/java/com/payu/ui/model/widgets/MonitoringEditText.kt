/*
 * Extends the platform edit text so that one registered listener hears of each context-menu paste,
 * plain or styled.
 */
package com.payu.ui.model.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** An EditText that tells its listener when text is pasted into it. */
class MonitoringEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private var listener: OnMonitorListener? = null

    fun setOnMonitorListener(listener: OnMonitorListener) {
        this.listener = listener
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // Super runs first, so the listener is called with the pasted text already in the field,
        // and the menu's own result is returned unchanged.
        val handled = super.onTextContextMenuItem(id)
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) listener?.onTextPaste()
        return handled
    }

    interface OnMonitorListener {
        fun onTextPaste()
    }
}
