/*
 * Receives the URL-encoded form body that generateFallbackPostData builds for the fallback page.
 */
package com.payu.threedsbase.interfaces.listeners

interface FallbackPostDataListener {
    fun onFallbackPostDataGenerated(fallbackPostData: String)
}
