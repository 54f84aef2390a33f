/*
 * Tags a request kind; AuthRequest.toUri adds authorization parameters only for AUTH.
 */
package com.cyteto.mobile.sdk.android.request

enum class API_TYPE {
    AUTH,
    COVERAGE,
    OTHER
}
