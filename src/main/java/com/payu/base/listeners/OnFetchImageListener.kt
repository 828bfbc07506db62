/*
 * Receives a payment option's logo, or only its placeholder resource.
 */
package com.payu.base.listeners

import com.payu.base.models.ImageDetails

interface OnFetchImageListener {
    fun onImageGenerated(imageDetails: ImageDetails)
}
