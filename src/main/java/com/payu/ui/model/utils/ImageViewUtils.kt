package com.payu.ui.model.utils

import android.widget.ImageView
import com.payu.base.models.ImageDetails

object ImageViewUtils {
    /** Shows the fetched image, or its placeholder when there is none. */
    fun setImage(imageView: ImageView?, imageDetails: ImageDetails?) {
        // Null details leave the view unchanged.
        imageDetails ?: return
        if (imageDetails.image != null) imageView?.setImageDrawable(imageDetails.image)
        else imageView?.setImageResource(imageDetails.defaultResource)
    }
}
