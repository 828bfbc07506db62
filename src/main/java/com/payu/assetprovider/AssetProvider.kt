package com.payu.assetprovider

import android.os.AsyncTask
import com.payu.assetprovider.completionmanager.BitmapRequestTracker
import com.payu.assetprovider.imagecache.ImageCache
import com.payu.assetprovider.model.ImageDetails
import com.payu.assetprovider.task.BitmapFetchTask

/**
 * Gets the image of a URL: from [ImageCache] when it holds it, else through one [BitmapFetchTask]
 * per URL, whose result is cached and handed to every callback waiting on that URL.
 */
object AssetProvider {

    /**
     * AsyncTask is deprecated on Android but still used here to run the fetch.
     */
    @Suppress("DEPRECATION")
    fun getImage(imageUrl: String, callback: BitmapCallback) {
        // A cache hit answers at once, on the caller's thread.
        ImageCache.cache.get(imageUrl)?.let {
            callback.onBitmapReceived(it)
            return
        }
        // When addCallback returns false, no new task starts; the task already fetching this URL
        // answers this callback.
        if (!BitmapRequestTracker.addCallback(ImageDetails(imageUrl), callback)) return
        object : BitmapFetchTask() {
            override fun onPostExecute(result: ImageDetails) {
                // The result is tagged with the requested URL, whatever URL the task put in it.
                val details = result.copy(imageUrl = imageUrl)
                // Only results with a drawable are cached, so a failed fetch is tried again next
                // time; the waiting callbacks still get the failed result.
                if (details.drawable != null) ImageCache.cache.put(imageUrl, details)
                // The list is removed before the callbacks run, so a request arriving later starts
                // a fresh fetch.
                BitmapRequestTracker.pendingCallbacks.remove(imageUrl)?.forEach {
                    it.onBitmapReceived(details)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl)
    }
}
