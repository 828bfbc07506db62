package com.payu.threedsui.uiCustomisation.enums

/**
 * The case of the challenge screen's button labels.
 */
enum class ButtonTextCaseType {
    /**
     * A null buttonTextCase in the config keeps the SDK's own case.
     */
    LOWER_CASE,
    UPPER_CASE
}
