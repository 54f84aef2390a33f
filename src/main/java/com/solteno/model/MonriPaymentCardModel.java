/*
 * Card data reaches this class in one of two ways: raw through the four-argument constructor, or
 * copied from an existing library Card together with token and owner details. Afterwards only the
 * token can be replaced and the default flag toggled; the owner fields stay as constructed.
 */
package com.solteno.model;

import com.monri.android.model.Card;

//Model class which extends com.monri.android.model.Card class and adds token, owner data and default-card flag

public class MonriPaymentCardModel extends Card {

    /**
     * Token and owner fields stay null when the four-argument constructor is used; only the token
     * has a setter.
     */
    private String cardToken;
    private String cardOwnerName;
    private String cardOwnerAddress;
    private String cardOwnerCity;
    private String cardOwnerZipCode;
    private String cardOwnerEmail;

    /**
     * New cards start as non-default until setDefaultPaymentCard marks them.
     */
    private boolean defaultPaymentCard = false;

    public MonriPaymentCardModel(String number, Integer expMonth, Integer expYear, String cvc) {
        super(number, expMonth, expYear, cvc);
    }

    /**
     * Copies number, expiry month, expiry year and CVC out of basicCard through the base
     * constructor, then stores the extra fields. A null basicCard throws a NullPointerException
     * before anything is stored.
     */
    public MonriPaymentCardModel(Card basicCard, String cardToken, String cardOwnerName, String cardOwnerAddress, String cardOwnerCity, String cardOwnerZipCode, String cardOwnerEmail) {
        this(basicCard.getNumber(), basicCard.getExpMonth(), basicCard.getExpYear(), basicCard.getCVC());

        this.cardToken = cardToken;
        this.cardOwnerName = cardOwnerName;
        this.cardOwnerAddress = cardOwnerAddress;
        this.cardOwnerCity = cardOwnerCity;
        this.cardOwnerZipCode = cardOwnerZipCode;
        this.cardOwnerEmail = cardOwnerEmail;
    }

    public String getCardToken() {
        return this.cardToken;
    }

    public String getCardOwnerName() {
        return this.cardOwnerName;
    }

    public String getCardOwnerAddress() {
        return this.cardOwnerAddress;
    }

    public String getCardOwnerCity() {
        return this.cardOwnerCity;
    }

    public String getCardOwnerZipCode() {
        return this.cardOwnerZipCode;
    }

    public boolean isDefaultPaymentCard() {
        return this.defaultPaymentCard;
    }

    public void setDefaultPaymentCard(boolean defaultPaymentCard) {
        this.defaultPaymentCard = defaultPaymentCard;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }
}
