/*
 * Receives a fetched payment-option image and shows it in the closed-loop wallet view holder's
 * icon view through ImageViewUtils.setImage.
 */
package com.payu.ui.model.adapters

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.adapters.viewholders.ClosedLoopWalletViewHolder
import com.payu.ui.model.utils.ImageViewUtils

class ClosedLoopWalletIconListener(private val holder: ClosedLoopWalletViewHolder): OnFetchImageListener  {
    /**
     * This method will be invoked when image conversion is completed.
     */
    override fun onImageGenerated(result: ImageDetails) {
        ImageViewUtils.setImage(holder.ivPaymentOptionIcon, result)
    }
}
