package com.payu.base.listeners

import com.payu.base.models.CardBinInfo
import com.payu.base.models.PaymentOption

/**
 * Every lookup gets exactly one call; if any step fails, everything is null and isBankDown is
 * false.
 */
interface OnCardBinInfoListener {
    /**
     * What the gateway knows of a card's BIN: its type, category and scheme ([cardBinInfo] null when
     * the gateway could not be asked), its [issuingBank], whether that bank is down, and [emiBank],
     * the EMI bank option (tenures in its optionList) the card can pay by, if any.
     */
    fun onCardBinInfo(cardBinInfo: CardBinInfo?, issuingBank: String?, isBankDown: Boolean, emiBank: PaymentOption?)
}
