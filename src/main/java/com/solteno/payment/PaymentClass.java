package com.solteno.payment;

/**
 * Payment choices. Settings stores the ordinal, so new types go at the end.
 */
public class PaymentClass {

    public enum PaymentType {
        Cash,
        Card
    }
}
