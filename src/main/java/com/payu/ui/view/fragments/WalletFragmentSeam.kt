package com.payu.ui.view.fragments

import androidx.fragment.app.Fragment

/**
 * Seam until the wallets screen lands: NetBankingFragment's "Pay by UPI ID" header opens
 * WalletFragment, whose file is not compiled yet. WalletFragment.kt replaces this file.
 */
internal class WalletFragment : Fragment()
