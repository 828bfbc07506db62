package com.payu.base.models.calculateEmi

/** EMI amounts for [amount], with the no-cost EMI offers in [offerKeys]. */
data class CalculateEmiRequest(
    val amount: Double,
    val cardNumber: List<String>? = null,
    val offerKeys: ArrayList<String>? = null
)

/** One tenure of one bank: the monthly amount, the interest over the tenure and the total. */
class EmiDetails(
    val bankCode: String,
    val tenureCode: String,
    val months: Int,
    val emiAmount: Double,
    val interestCharged: Double,
    val totalAmount: Double
)
