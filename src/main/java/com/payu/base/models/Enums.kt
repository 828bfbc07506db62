package com.payu.base.models

/**
 * Names are parcelled and read back with valueOf, so renaming a value breaks reading existing
 * parcels.
 */
enum class PaymentType { CARD, NB, WALLET, UPI, EMI, SODEXO }

/** Credit or debit card. The values are the saved options' payment types, uppercased. */
enum class CardType { CC, DC }

/** Card networks, named by the gateway's scheme codes. */
enum class CardScheme { VISA, MAST, AMEX, RUPAY, DINR, MAES, JCB, SODEXO }

/** The details an EMI or UPI screen asks for before paying. */
enum class PaymentState {
    CardTenureEligibility,
    CardnumTenureEligibility,
    CardnumMobileTenureEligibility,
    CardMobileTenureEligibility,
    MobilePanTenureEligibility,
    VPAEligibility,
    MobileEligibility
}
