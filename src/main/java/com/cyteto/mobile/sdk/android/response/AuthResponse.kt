/*
 * Parses responseData as a URI and returns its code query parameter, falling back to error, or
 * null when neither is present.
 */
package com.cyteto.mobile.sdk.android.response

import android.net.Uri

class AuthResponse : CellularResponse {

    constructor(status: Int, responseData: String) : super(status, responseData) {
    }

    fun parseResponse(): String? {
        val authUri = Uri.parse(responseData)
        val codeParam = authUri.getQueryParameter("code")
        val errorParam = authUri.getQueryParameter("error")

        return if (codeParam == null) errorParam else codeParam

    }
}
