package com.payu.threedsbase.enums

/**
 * The 3DS2 call whose result is awaited.
 */
enum class APICommand {
    BinInfo,
    InitiatePayment,
    /**
     * The payment screen passes this to startAuthorization.
     */
    AuthorizePayment,
    AuthenticatePayment,
    ChallengeFlow
}
