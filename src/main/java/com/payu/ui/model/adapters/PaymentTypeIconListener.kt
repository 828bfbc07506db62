package com.payu.ui.model.adapters

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.utils.ImageViewUtils

/**
 * Puts the fetched image on this quick-option row's icon when loading completes.
 */
class PaymentTypeIconListener(private val holder: QuickOptionsAdapter.ViewHolder): OnFetchImageListener  {
    /**
     * This method will be invoked when image conversion is completed.
     */
    override fun onImageGenerated(result: ImageDetails) {
        // A result without an image shows its placeholder resource instead, as
        // ImageViewUtils.setImage decides.
        ImageViewUtils.setImage(holder.ivPaymentOptionIcon,result)
    }
}
