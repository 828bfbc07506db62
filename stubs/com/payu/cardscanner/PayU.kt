package com.payu.cardscanner

import android.content.Context
import com.payu.cardscanner.callbacks.PayUCardListener
import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError
import com.payu.cardscanner.model.PURecognizedText

/**
 * Stand-in for the card scanner (the maker's camera library, not served): there is no camera, so
 * [cameraView] holds the text the camera would see, set by a test or an example. A scan reads the
 * card number (12 to 19 digits, spaces allowed) and an MM/YY expiry from it.
 */
object PayU {
    @JvmStatic
    var cameraView: String? = null

    fun openScanner(context: Context, listener: PayUCardListener) {
        val view = cameraView.orEmpty()
        val number = Regex("\\d(?: ?\\d){11,18}").find(view)?.value?.replace(" ", "")
        val expiry = Regex("\\b(\\d{2})/(\\d{2})\\b").find(view)?.groupValues
        if (number == null) listener.onFailure(PUError("No card found"))
        else listener.onSuccess(PUCardRecognizer(PURecognizedText(number), expiry?.let { PURecognizedText(it[1]) }, expiry?.let { PURecognizedText(it[2]) }))
    }
}
