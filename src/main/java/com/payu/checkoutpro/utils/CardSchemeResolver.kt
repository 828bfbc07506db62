package com.payu.checkoutpro.utils

import com.payu.base.models.CardScheme

internal object CardSchemeResolver {
    /** The network of a gateway scheme code, e.g. "MAST"; null for a code that names none. */
    fun resolveScheme(ibiboCode: String?): CardScheme? =
        CardScheme.values().firstOrNull { it.name.equals(ibiboCode, ignoreCase = true) }

    /**
     * Unlike the parser's entries, this map carries the bank's name, not its code.
     */
    fun buildOtherParams(pg: String, bankName: String?): HashMap<String, Any?> =
        hashMapOf("pg" to pg, "bankName" to bankName)
}
