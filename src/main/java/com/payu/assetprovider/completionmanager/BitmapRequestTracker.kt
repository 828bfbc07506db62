package com.payu.assetprovider.completionmanager

import com.payu.assetprovider.BitmapCallback
import com.payu.assetprovider.model.ImageDetails

/**
 * Tracks the callbacks waiting on each image URL, so a caller can tell whether a request for that
 * URL is already pending.
 */
internal object BitmapRequestTracker {
    var pendingCallbacks = HashMap<String, ArrayList<BitmapCallback>>()

    /**
     * Add new BitmapCallback to the pending callback list
     * Return True if this is the first callback for this URL
     */
    fun addCallback(details: ImageDetails, callback: BitmapCallback): Boolean {
        val isFirstRequest: Boolean
        // Only a missing list marks a first request. An empty list left in the map makes the next
        // call return false.
        var callbackList = pendingCallbacks[details.imageUrl]

        if (callbackList == null) {
            callbackList = ArrayList()
            isFirstRequest = true
        } else
            isFirstRequest = false
        callbackList.add(callback)
        pendingCallbacks[details.imageUrl] = callbackList

        return isFirstRequest
    }
}
