/*
 * Shows the OTP-assist progress dialog and the 3DS UI progress dialog on a Robolectric activity,
 * and checks that each one is showing with a drawable on its loader image.
 */
package com.payu.otpassist

import android.app.Activity
import androidx.appcompat.widget.AppCompatImageView
import com.payu.otpassist.widgets.OtpProgressDialog
import com.payu.threedsui.utils.ProgressDialog
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgressDialogsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun bothDialogsShowWithTheirLoader() {
        val otp = OtpProgressDialog(activity, null).apply { show() }
        assertTrue(otp.isShowing)
        // progressImage is nullable, so `!!` fails the test with an exception if the dialog has no
        // loader view.
        assertNotNull(otp.progressImage!!.drawable)

        val threeDs = ProgressDialog(activity).apply { show() }
        assertTrue(threeDs.isShowing)
        assertNotNull(threeDs.findViewById<AppCompatImageView>(com.payu.threedsui.R.id.payu_progress_loader).drawable)
    }
}
