/*
 * Hands the merchant's signed hashes back from generateHash, keyed by hash name.
 */
package com.payu.threedsbase.interfaces.listeners

interface PayUHashGeneratedListener {
    fun onHashGenerated(map: HashMap<String, String>)
}
