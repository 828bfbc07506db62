/*
 * Receives an image that AssetProvider fetched, either from its cache or over the network.
 */
package com.payu.assetprovider

import com.payu.assetprovider.model.ImageDetails

interface BitmapCallback {
    fun onBitmapReceived(imageDetails: ImageDetails)
}
