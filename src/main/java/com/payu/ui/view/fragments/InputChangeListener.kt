package com.payu.ui.view.fragments

/** Gets each text a watched field ends up with, and the field's view id. */
interface InputChangeListener {
    /**
     * The id tells apart fields that share one listener.
     */
    fun onInputChanged(input: String, id: Int)
}
