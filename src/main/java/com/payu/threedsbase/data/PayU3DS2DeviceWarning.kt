package com.payu.threedsbase.data

import com.payu.threedsbase.enums.DeviceSeverity

/**
 * A security warning the 3DS SDK raised about the device, e.g. an emulator or a debugger.
 */
data class PayU3DS2DeviceWarning(
    val warningId: String,
    val warningMessage: String,
    val warningSeverity: DeviceSeverity
)
