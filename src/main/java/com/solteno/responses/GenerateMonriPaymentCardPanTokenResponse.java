package com.solteno.responses;

import com.solteno.payment.MonriPayment;

import org.json.JSONObject;

/**
 * Reply to GenerateMonriPaymentCardPanToken: the Monri transaction status and either the PAN
 * token or, when 3-D Secure is required, the redirection URL, PaReq and MD for the
 * authentication page. A missing status reads as UNKNOWN_ERROR, missing strings as "".
 */
public class GenerateMonriPaymentCardPanTokenResponse extends TaxiMessageResponse {
    private static final String mTransactionStatusTag = "TransactionStatus";
    private static final String mPanTokenTag = "PanToken";
    private static final String mRedirectionActionUrlTag = "RedirectionActionUrl";
    private static final String mPaReqTag = "PaReq";
    private static final String mMDTag = "MD";

    private static final int mUnknownError =
            MonriPayment.MonriTransactionStatus.UNKNOWN_ERROR.getValue();

    private int transactionStatus = mUnknownError;
    private String panToken = "";
    private String redirectionActionUrl = "";
    private String paReq = "";
    private String md = "";

    public int getTransactionStatus() {
        return transactionStatus;
    }

    public String getPanToken() {
        return panToken;
    }

    public String getRedirectionActionUrl() {
        return redirectionActionUrl;
    }

    public String getPaReq() {
        return paReq;
    }

    public String getMD() {
        return md;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }
        transactionStatus = json.optInt(mTransactionStatusTag, mUnknownError);
        panToken = json.optString(mPanTokenTag, "");
        redirectionActionUrl = json.optString(mRedirectionActionUrlTag, "");
        paReq = json.optString(mPaReqTag, "");
        md = json.optString(mMDTag, "");
    }
}
