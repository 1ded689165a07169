package com.ralviria.ctrain_android.helpers

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

object PermissionHelper {

    /**
     * True only when every permission in the list is granted.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        // An empty list gives true.
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
