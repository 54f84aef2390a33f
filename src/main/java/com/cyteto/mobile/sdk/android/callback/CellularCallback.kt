package com.cyteto.mobile.sdk.android.callback

import com.cyteto.mobile.sdk.android.exception.CellularException

/**
 * Result of a CellularService call, delivered on the main thread.
 */
interface CellularCallback<T> {
    fun onSuccess(response: T)

    fun onError(e: CellularException)
}
