package com.payu.threedsui.uiCustomisation.enums

/**
 * The font of the challenge screen.
 */
enum class FontName {
    /**
     * A null fontName in the config keeps the SDK's own font.
     */
    ROBOTO_MEDIUM,
    ROBOTO_REGULAR
}
