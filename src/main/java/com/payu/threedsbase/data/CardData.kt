package com.payu.threedsbase.data

/**
 * The card the device details are collected for; its number picks the card scheme's directory
 * server.
 */
class CardData(var cardNumber: String? = null)
