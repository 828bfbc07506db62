package com.payu.threedsbase.interfaces.listeners

/**
 * The merchant's side of a 3DS2 call. generateHash gets a map with "hashName" and "hashString";
 * the merchant signs hashString with its salt and hands back {hashName: hash} to the listener.
 */
interface PayU3DS2Callback : PayU3DS2BaseCallback {
    /**
     * The step goes on only when the listener is called.
     */
    fun generateHash(map: HashMap<String, String>, hashGenerationListener: PayUHashGeneratedListener)
}
