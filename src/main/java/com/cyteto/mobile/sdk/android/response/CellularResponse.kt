/*
 * Base response holding a status code and body text; init copies the constructor arguments into
 * the mutable properties.
 */
package com.cyteto.mobile.sdk.android.response

open class CellularResponse(statusCode: Int, responseData: String) {
    var statusCode = 0
        get() = field
        set(value) {
            field = value
        }
    var responseData: String = ""
        get() = field
        set(value) {
            field = value
        }

    init {
        this.statusCode = statusCode
        this.responseData = responseData
    }
}
