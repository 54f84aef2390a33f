/*
 * Sends an address string as a flat {"address": ...} body and parses the reply into a
 * GetNearestAddressByNameResponseArray, whether it is a single JSON object or an array. setAddress
 * returns this so it can be chained before toJson.
 */
package com.solteno.requests;

import com.solteno.responses.GetNearestAddressByNameResponseArray;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearestAddressByName implements TaxiMessage {

    private static final String mType = "GetNearestAddressFromAddress";
    private static final String mAddressTag = "address";

    private  String address;


    public String getAddress()
    {
        return this.address;
    }

    public GetNearestAddressByName setAddress(String address)
    {
        this.address = address;
        return this;
    }



    @Override
    public String toJson() throws JSONException {
        JSONObject parent = new JSONObject();

        // There is no "request" wrapper here, unlike the geocode request; org.json's put with a
        // null value removes the key, so an unset address sends {}.
        parent.put(mAddressTag, this.address);

        return parent.toString();
    }



    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetNearestAddressByNameResponseArray array = new GetNearestAddressByNameResponseArray();
        array.fromJson(json);
        return array;
    }


    /**
     * Object and array replies both produce the same response type, so callers can handle either
     * shape alike.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        GetNearestAddressByNameResponseArray array = new GetNearestAddressByNameResponseArray();
        array.fromJsonArray(jsonArray);
        return array;
    }

    @Override
    public String getType(boolean beautifyTypeString) {
        return mType;
    }


}
