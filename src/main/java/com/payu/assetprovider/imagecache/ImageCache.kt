package com.payu.assetprovider.imagecache

import android.graphics.Bitmap
import android.util.LruCache
import com.payu.assetprovider.model.ImageDetails

internal object ImageCache {
    val maxMemory = (Runtime.getRuntime().maxMemory()).toInt()
    /**
     * Example: a maximum heap of 268435456 gives cacheSize 33554432, one eighth.
     */
    val cacheSize = maxMemory / 8
    val cache = ImageDetailsCache(cacheSize)

    // LRU cache of image details, sized to an eighth of the maximum heap: a bitmap counts its bytes
    class ImageDetailsCache(maxSize: Int) : LruCache<String, ImageDetails>(maxSize) {
        override fun sizeOf(key: String, value: ImageDetails) = (value.drawable as? Bitmap)?.byteCount ?: 1
    }
}
