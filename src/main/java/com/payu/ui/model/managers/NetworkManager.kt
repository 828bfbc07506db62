package com.payu.ui.model.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.payu.ui.model.utils.ViewUtils

/** Waits for the connection to come back after a screen found none. */
object NetworkManager {
    private var receiver: BroadcastReceiver? = null

    /** Once connected again, the no-connection snackbar goes and the receiver is unregistered. */
    @Suppress("DEPRECATION")
    fun registerReceiver(context: Context) {
        // Only one receiver is registered at a time, and calls made while it waits do nothing.
        if (receiver != null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Connectivity broadcasts also arrive when the connection drops, and only a real
                // connection ends the wait.
                if (!ViewUtils.isInternetAvailable(context)) return
                ViewUtils.dismissSnackBar()
                // The receiver is unregistered from the same context it was registered with.
                // Clearing it lets a later call register again.
                context.unregisterReceiver(this)
                receiver = null
            }
        }
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
