package com.ralviria.ctrain_android.utilities

import com.google.gson.GsonBuilder

/**
 * One place that configures Gson for every API answer.
 */
object GSONUtility {

    /**
     * A new builder is made on each call, so a caller's changes never reach other callers.
     */
    fun createGsonBuilder(): GsonBuilder {
        return GsonBuilder()
    }
}
