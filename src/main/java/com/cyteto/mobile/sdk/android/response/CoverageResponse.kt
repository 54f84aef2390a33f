/*
 * Reads a coverage reply: only a 200 status whose JSON body holds a boolean available field can
 * yield true.
 */
package com.cyteto.mobile.sdk.android.response

import org.json.JSONObject
import java.net.HttpURLConnection

class CoverageResponse : CellularResponse {

    constructor(status: Int, responseData: String) : super(status, responseData) {
    }

    fun parseResponse(): Boolean {
        if (statusCode == HttpURLConnection.HTTP_OK) {
            try {
                val jsonObject = JSONObject(responseData);
                return jsonObject.getBoolean("available");
            } catch (e: Exception) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }


}
