package com.solteno.model;

import android.content.Context;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.util.AlternateHost;
import com.solteno.util.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class HelperMethods {

    /**
     * In ekstra mode adds the ekstra app user id and the alternate host the request goes to
     * ("ekstraIdAppUser", "idAlternateHost", "connectionUrl"); otherwise returns the body as it
     * is. The host id is 0 when the current connection is no known alternate host.
     */
    public static JSONObject mangleJSONWithEkstraCredentials(JSONObject json, Context context) throws JSONException {
        if (!AppSettings.getEnableEkstraMode()) {
            return json;
        }
        String connection = SendMessageTask.currentConnection;
        int idAlternateHost = 0;
        if (Model.alternateHosts != null) {
            for (AlternateHost host : Model.alternateHosts) {
                if (host != null && connection.equalsIgnoreCase(host.ConnectionUrl)) {
                    idAlternateHost = host.IdAlternateHost;
                    break;
                }
            }
        }
        json.put("ekstraIdAppUser", Settings.getInstance(context).getEkstraIdAppUser());
        json.put("idAlternateHost", idAlternateHost);
        json.put("connectionUrl", connection);
        return json;
    }
}
