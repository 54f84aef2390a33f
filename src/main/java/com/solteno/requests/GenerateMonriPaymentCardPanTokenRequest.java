package com.solteno.requests;

import com.google.gson.Gson;
import com.solteno.model.MonriPaymentCardModel;
import com.solteno.responses.GenerateMonriPaymentCardPanTokenResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to turn a tokenized Monri card into a PAN token for the app user. The card goes
 * out as a nested object, serialised with Gson the way AddTarget sends its card data.
 */
public class GenerateMonriPaymentCardPanTokenRequest implements TaxiMessage {
    private static final String mType = "GenerateMonriPaymentCardPanToken";
    private static final String mIdAppUserTag = "idAppUser";
    private static final String mMonriPaymentCardTag = "monriPaymentCard";

    private int idAppUser;
    private MonriPaymentCardModel monriPaymentCard;

    public void setIdAppUser(int idAppUser) {
        this.idAppUser = idAppUser;
    }

    public void setMonriPaymentCard(MonriPaymentCardModel monriPaymentCard) {
        this.monriPaymentCard = monriPaymentCard;
    }

    /**
     * A null card leaves the "monriPaymentCard" key out.
     */
    @Override
    public String toJson() throws JSONException {
        JSONObject parent = new JSONObject();
        parent.put(mIdAppUserTag, this.idAppUser);
        if (this.monriPaymentCard != null) {
            String card = new Gson().toJson(this.monriPaymentCard);
            parent.put(mMonriPaymentCardTag, new JSONObject(card));
        }

        return parent.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GenerateMonriPaymentCardPanTokenResponse response =
                new GenerateMonriPaymentCardPanTokenResponse();
        response.fromJson(json);
        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        return null;
    }

    @Override
    public String getType(boolean beautifyTypeString) {
        return mType;
    }
}
