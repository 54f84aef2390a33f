package com.solteno.payment;

/**
 * Progress of IPayPaymentCardDetails.getSelectedIPayCard; both run on the main thread. The
 * result is in the "IPayPaymentDetails" shared preferences.
 */
public interface IPayPaymentCardDetailsInterface {
    void onIPayGetPaymentCardDetailsStart();

    void onIPayGetPaymentCardDetailsResult();
}
