package com.cyteto.mobile.sdk.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.cyteto.mobile.sdk.android.callback.CellularCallback
import com.cyteto.mobile.sdk.android.exception.CellularException
import com.cyteto.mobile.sdk.android.request.API_TYPE
import com.cyteto.mobile.sdk.android.request.AuthRequest
import com.cyteto.mobile.sdk.android.response.AuthResponse
import com.cyteto.mobile.sdk.android.response.CoverageResponse
import com.cyteto.mobile.sdk.android.utils.LogLevel
import com.cyteto.mobile.sdk.android.utils.LogUtils

import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Calls the endpoints named in the asset cyteto-services.json. checkCoverage asks the coverage
 * endpoint whether the login is available; performAuth sends the authorization request over the
 * cellular network and hands on the redirect to redirect_uri. Results go to the registered
 * callback on the main thread.
 */
class CellularService(context: Context) {

    private val configuration = AuthorizationServiceConfiguration(context)
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private var callback: CellularCallback<Any>? = null

    @Suppress("UNCHECKED_CAST")
    fun <T> registerCallback(callback: CellularCallback<T>) {
        this.callback = callback as CellularCallback<Any>
    }

    /**
     * GET coverage_url?client_id=...; any reply becomes a CoverageResponse(status, body), a
     * transport failure an error.
     */
    fun checkCoverage() {
        val builder = AuthRequest.Builder(configuration.getCoverageEndpoint())
            .setClientId(configuration.getClientId() ?: "")
        builder.apiType = API_TYPE.COVERAGE
        val request = builder.build()
        execute(clientBuilder(request).build(), request) { response ->
            CoverageResponse(response.code, response.body?.string() ?: "")
        }
    }

    /**
     * The caller's request carries its own parameters (login_hint); the endpoint, client id,
     * redirect URI, response type "code" and a random state are added here. The
     * GET goes over a cellular network without following redirects; the Location of the
     * redirect becomes the AuthResponse. No cellular network within the connect timeout, a reply
     * without Location, or a redirect without a code (the service refused: error=...) is an error.
     */
    fun performAuth(authRequest: AuthRequest) {
        val builder = AuthRequest.Builder(configuration.getAuthorizationEndpoint())
            .setClientId(configuration.getClientId() ?: "")
            .setResponseType("code")
        configuration.getRedirectUri()?.let { builder.setRedirectUri(it) }
        builder.apiType = API_TYPE.AUTH
        builder.connectTimeout = authRequest.connectTimeout
        builder.readTimeout = authRequest.readTimeout
        builder.setQueryParams(authRequest.queryParameters)
        builder.setHeaders(authRequest.headers)
        val request = builder.build()

        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        connectivityManager.requestNetwork(networkRequest, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                connectivityManager.unregisterNetworkCallback(this)
                val client = clientBuilder(request)
                    .socketFactory(network.socketFactory)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build()
                execute(client, request) { response ->
                    val location = response.header("Location")
                        ?: throw IOException("No redirect in the reply, status " + response.code)
                    val authResponse = AuthResponse(response.code, location)
                    if (Uri.parse(location).getQueryParameter("code") == null) {
                        throw IOException("Authorization refused: " + authResponse.parseResponse())
                    }
                    authResponse
                }
            }

            override fun onUnavailable() {
                deliverError(IOException("No cellular network"), 0)
            }
        }, request.connectTimeout.toInt())
    }

    private fun clientBuilder(request: AuthRequest): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .connectTimeout(request.connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(request.readTimeout, TimeUnit.MILLISECONDS)
            .proxy(Proxy.NO_PROXY)
    }

    private fun execute(client: OkHttpClient, request: AuthRequest, toResult: (Response) -> Any) {
        val url = request.toUri().toString()
        log("GET $url")
        val httpRequest = Request.Builder().url(url)
        request.headers?.forEach { (key, value) -> httpRequest.header(key, value) }
        client.newCall(httpRequest.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliverError(e, 0)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val result = response.use(toResult)
                    log("reply " + response.code)
                    mainHandler.post { callback?.onSuccess(result) }
                } catch (e: Exception) {
                    deliverError(e, response.code)
                }
            }
        })
    }

    private fun deliverError(e: Exception, responseCode: Int) {
        log("error: " + e.message)
        val error = CellularException(e)
        error.responseCode = responseCode
        mainHandler.post { callback?.onError(error) }
    }

    private fun log(message: String) {
        if (LogUtils.containsLevel(LogLevel.DEBUG)) {
            Log.d(TAG, message)
        }
    }

    private companion object {
        const val TAG = "CellularService"
    }
}
