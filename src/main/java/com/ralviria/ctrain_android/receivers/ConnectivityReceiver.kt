/*
 * On each broadcast, onReceive checks the network state and passes it to the one listener held in
 * the companion. Setting a new listener replaces the old one, and a null listener means nobody is
 * told.
 */
package com.ralviria.ctrain_android.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import com.ralviria.ctrain_android.business.ApplicationClass

/**
 * Tells the registered listener when the network comes or goes.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        connectivityReceiverListener?.onNetworkConnectionChanged(isConnected(context))
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {

        var connectivityReceiverListener: ConnectivityReceiverListener? = null

        /**
         * This asks the same question through the application instance, for code that has no
         * Context.
         */
        fun isConnected(): Boolean {
            return isConnected(ApplicationClass.instance!!)
        }

        private fun isConnected(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = manager.activeNetworkInfo
            // With no active network the info is null, which counts as not connected.
            return activeNetwork != null && activeNetwork.isConnected
        }
    }
}
