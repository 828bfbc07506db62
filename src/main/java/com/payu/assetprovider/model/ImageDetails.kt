/*
 * An image's URL, with its drawable and drawable kind, each optional.
 */
package com.payu.assetprovider.model

import com.payu.assetprovider.enums.DrawableType

data class ImageDetails(
    val imageUrl: String = "",
    val drawableType: DrawableType? = null,
    val drawable: Any? = null
)
