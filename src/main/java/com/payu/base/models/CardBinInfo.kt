/*
 * A card's type, network and domestic or international category, serializable for parcels.
 */
package com.payu.base.models

import java.io.Serializable

class CardBinInfo : Serializable {
    var cardType: CardType? = null
    var cardScheme: CardScheme? = null
    var cardCategory: String? = null
}
