/*
 * The severity of a PayU3DS2DeviceWarning, declared LOW to HIGH, so ordinals rise with severity.
 */
package com.payu.threedsbase.enums

enum class DeviceSeverity {
    LOW,
    MEDIUM,
    HIGH
}
