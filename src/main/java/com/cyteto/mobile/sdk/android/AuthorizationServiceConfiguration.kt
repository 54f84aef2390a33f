/*
 * Holds the four client settings (authorization endpoint, coverage endpoint, client identifier,
 * redirect URI) that are read from a JSON document. Both constructors send their stream through
 * readFile, which reads it whole, closes it, decodes it as UTF-8 and fills every field, so a
 * constructed instance has all four set. The internal setters can replace any value afterwards,
 * including with null.
 */
package com.cyteto.mobile.sdk.android

import android.content.Context
import android.net.Uri

import java.io.InputStream

import kotlin.text.Charsets

import org.json.JSONObject

class AuthorizationServiceConfiguration {
    /**
     * The URI of the OP endpoint which gathers
     * the user's authorization.
     */
    internal fun getAuthorizationEndpoint(): Uri? {
        return authorizationEndpoint
    }

    private var authorizationEndpoint: Uri? = null

    /**
     * The client identifier.
     */
    internal fun getClientId(): String? {
        return clientId
    }

    private var clientId: String? = null


    /**
     * The URI of the coverage endpoint.
     */
    internal fun getCoverageEndpoint(): Uri? {
        return coverageEndpoint
    }

    private var coverageEndpoint: Uri? = null

    /**
     * The redirect URI.
     */
    internal fun getRedirectUri(): Uri? {
        return redirectUri
    }

    private var redirectUri: Uri? = null

    constructor(context: Context) {
        loadJSONFromAsset(context)
    }

    constructor(ins: InputStream) {
        loadJSONFromInputStream(ins)
    }

    private fun loadJSONFromAsset(context: Context) {
        // The asset name is fixed, so the JSON must be packaged under exactly this name.
        val ins: InputStream = context.assets.open("cyteto-services.json")
        readFile(ins)
    }


    private fun loadJSONFromInputStream(ins: InputStream?) {
        readFile(ins)
    }

    private fun readFile(ins: InputStream?) {
        // The whole stream is read, however its available() or single reads fall short.
        val buffer = ins!!.readBytes()
        ins.close()
        val json = String(buffer, Charsets.UTF_8)
        try {
            val obj = JSONObject(json)
            // Each key must be present as a string, because getString throws on the first missing
            // key and construction then fails.
            authorizationEndpoint = Uri.parse(obj.getString("authorization_url"))
            coverageEndpoint = Uri.parse(obj.getString("coverage_url"))
            clientId = obj.getString("client_id")
            redirectUri = Uri.parse(obj.getString("redirect_uri"))
        } catch (e: Exception) {
            // Only the message is kept, so callers see a plain Exception rather than the original
            // JSON error type or its cause.
            throw Exception(e.localizedMessage)
        }
    }

    internal fun setAuthorizationEndpoint(authorizationEndpoint: Uri?) {
        this.authorizationEndpoint = authorizationEndpoint
    }

    internal fun setClientId(clientId: String?) {
        this.clientId = clientId
    }


    internal fun setCoverageEndpoint(coverageEndpoint: Uri?) {
        this.coverageEndpoint = coverageEndpoint
    }

    internal fun setRedirectUri(redirectUri: Uri?) {
        this.redirectUri = redirectUri
    }
}
