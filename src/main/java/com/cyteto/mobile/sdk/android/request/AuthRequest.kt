/*
 * Builds the URI for a call: the Builder collects endpoint, client id, OAuth-style fields, extra
 * query parameters, headers and timeouts, and build() passes them to AuthRequest. toUri() starts
 * from the endpoint, adds redirect_uri, response_type, scope and state only when apiType is AUTH,
 * always adds client_id, then appends the extra parameters. Headers and timeouts are carried
 * along, but toUri does not read them.
 */
package com.cyteto.mobile.sdk.android.request

import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import java.security.SecureRandom

class AuthRequest {

    internal var connectTimeout: Long = 10000
    internal var readTimeout: Long = 10000
    private var appEndpoint: Uri? = null
    private var mClientId = ""
    /**
     * The Builder's map is stored by reference, so if it already existed at build(), entries added
     * to the Builder afterwards also show up here.
     */
    internal var queryParameters: HashMap<String, String>? = null
    internal var headers: HashMap<String, String>? = null
    internal var apiType = API_TYPE.OTHER

    constructor()

    constructor(
        apiType: API_TYPE,
        endpoint: Uri?,
        queryParameters: HashMap<String, String>?,
        headers: HashMap<String, String>?,
        readTimeout: Long,
        connectTimeout: Long,
        clientId: String,
        redirectUri: Uri?,
        responseType: String,
        state: String?,
        scope: String?
    ) : this() {
        // Property initializers, including those declared below, run before this body through the
        // delegation to this(), so these assignments are not overwritten.
        this.apiType = apiType
        appEndpoint = endpoint
        this.queryParameters = queryParameters
        this.headers = headers
        this.readTimeout = readTimeout
        this.connectTimeout = connectTimeout
        mClientId = clientId
        mRedirectUri = redirectUri
        mResponseType = responseType
        mState = state
        mScope = scope
    }

    private val STATE_LENGTH: Int = 16
    private var mState: String? = null

    private var mResponseType: String? = null

    private var mRedirectUri: Uri? = null

    private var mScope: String? = null

    /**
     * 16 random bytes encode to 22 URL-safe Base64 characters, with no padding or line breaks.
     */
    private fun generateRandomState(): String? {
        val sr = SecureRandom()
        val randomBytes = ByteArray(STATE_LENGTH)
        sr.nextBytes(randomBytes)
        return Base64.encodeToString(randomBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    fun toUri(): Uri {
        // Throws NullPointerException when no endpoint was given, and the Builder accepts an
        // endpoint only through its constructor.
        val builder = appEndpoint!!
            .buildUpon()

        if (apiType == API_TYPE.AUTH) {
            // A redirect URI or scope that was not set is left out.
            if (mRedirectUri != null) builder.appendQueryParameter("redirect_uri", "" + mRedirectUri)
            // Always sent for AUTH; the Builder's default is "code".
            builder.appendQueryParameter("response_type", mResponseType)
            if (mScope != null) builder.appendQueryParameter("scope", mScope)
            // Without an explicit state, each toUri call generates a fresh random one, so two
            // calls on the same request give different state values.
            builder.appendQueryParameter("state", if (mState != null) mState else generateRandomState())
        }
        // Sent for every API type, with an empty value when no client id was set.
        builder.appendQueryParameter("client_id", mClientId)

        // Extra parameters come last, in HashMap iteration order, and are appended rather than
        // merged, so a key that repeats one added above appears twice.
        queryParameters?.forEach { entry: Map.Entry<String, String> ->
            run {
                builder.appendQueryParameter(entry.key, entry.value)
            }
        }
        return builder.build()
    }

    class Builder {
        /**
         * Defaults to OTHER, so callers must set AUTH themselves to get the authorization
         * parameters.
         */
        var apiType: API_TYPE
        var readTimeout: Long = 10000
        var connectTimeout: Long = 10000

        private var appEndpoint: Uri? = null
        private var queryParams: HashMap<String, String>? = null
        private var headers: HashMap<String, String>? = null
        private var mResponseType: String = "code"
        private var mRedirectUri: Uri? = null
        private var mClientId = ""
        private var mState: String? = null
        private var mScope: String? = null

        @JvmOverloads
        constructor(endpoint: Uri? = null) {
            this.apiType = API_TYPE.OTHER
            this.appEndpoint = endpoint
        }

        fun build(): AuthRequest {
            return AuthRequest(
                apiType,
                appEndpoint,
                queryParams,
                headers,
                readTimeout,
                connectTimeout,
                mClientId,
                mRedirectUri,
                mResponseType,
                mState,
                mScope
            )
        }

        /**
         * Joins the pieces with joinToString's default ", " separator; a null array gives an empty
         * string.
         */
        private fun setScopes(scopes: Array<out String>?): Builder {
            mScope = scopes.orEmpty().joinToString()
            return this
        }

        internal fun getQueryParams(): HashMap<String, String>? {
            return queryParams
        }

        internal fun setQueryParams(params: HashMap<String, String>?) {
            queryParams = params
        }

        internal fun getHeaders(): HashMap<String, String>? {
            return headers
        }

        internal fun setHeaders(headers: HashMap<String, String>?) {
            this.headers = headers
        }

        fun setClientId(clientId: String): Builder {
            mClientId = clientId
            return this
        }

        fun setResponseType(responseType: String): Builder {
            mResponseType = responseType
            return this
        }

        fun setScope(scope: String?): Builder {
            // Null or empty text clears the scope, so toUri leaves it out.
            if (TextUtils.isEmpty(scope)) {
                mScope = null
            } else {
                val delimited = scope!!.split(" +").toTypedArray()
                setScopes(delimited)
            }
            return this
        }

        fun setRedirectUri(redirectUri: Uri): Builder {
            mRedirectUri = redirectUri
            return this
        }

        fun setState(state: String?): Builder {
            mState = state
            return this
        }

        /**
         * Creates the map on first use, and a repeated key replaces the earlier value. Unlike the
         * setters it returns nothing, so it cannot be chained.
         */
        fun addQueryParam(key: String, value: String) {
            if (queryParams == null) queryParams = HashMap()
            queryParams!![key] = value
        }

        /**
         * Uses the same lazy creation and overwrite rule as addQueryParam.
         */
        fun addHeader(key: String, value: String) {
            if (headers == null) headers = HashMap()
            headers!![key] = value
        }
    }
}
