/*
 * Holds an optional exception and a nullable response code, which both constructors leave at zero.
 */
package com.cyteto.mobile.sdk.android.exception

class CellularException {
    @JvmField
    var exception: java.lang.Exception? = null
    var responseCode: Int? = 0
        get() = field
        set(value) {
            field = value
        }

    constructor()

    constructor(exception: Exception) {
        this.responseCode = 0
        this.exception = exception
    }

}
