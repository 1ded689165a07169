package com.ralviria.ctrain_android.utilities

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RetryPolicy

/**
 * Retry policies for the API calls. Each read builds a new policy, since Volley counts retries on
 * the policy object of each request.
 */
object SocketTimeOut {

    private const val TIMEOUT_MS = 30000
    /**
     * Two minutes, with no retries.
     */
    private const val TIMEOUT_EXTENDED_MS = 120000

    /**
     * Thirty seconds with zero retries, so the backoff multiplier has no effect.
     */
    val retryPolicy: RetryPolicy
        get() = DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

    /**
     * Bulk uploads and files carry more data, so they wait longer.
     */
    val retryPolicyExtended: RetryPolicy
        get() = DefaultRetryPolicy(TIMEOUT_EXTENDED_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
}
