/*
 * The kinds of drawable an image result may hold.
 */
package com.payu.assetprovider.enums

enum class DrawableType { PictureDrawable, Bitmap }
