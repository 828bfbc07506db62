/*
 * Receives the EMI amounts per bank tenure, or an error message.
 */
package com.payu.base.listeners

import com.payu.base.models.calculateEmi.EmiDetails

interface OnCalculateEmiListener {
    fun onCalculateEmiResponse(emiDetails: ArrayList<EmiDetails>)

    fun onCalculateEmiError(message: String)
}
