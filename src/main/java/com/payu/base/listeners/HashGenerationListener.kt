/*
 * Receives the merchant's signed hashes, keyed by hash name.
 */
package com.payu.base.listeners

interface HashGenerationListener {
    fun onHashGenerated(map: HashMap<String, String>)
}
