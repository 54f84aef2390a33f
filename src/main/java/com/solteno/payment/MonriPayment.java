/*
 * Maps transaction outcome names to integer codes, read back through getValue; for example
 * NOT_ENOUGH_MONEY gives 1016 and TRANSACTION_SUCCESSFUL gives 0.
 */
package com.solteno.payment;

public class MonriPayment {

    public enum MonriTransactionStatus {
        TRANSACTION_SUCCESSFUL(0),
        CARD_EXPIRED(1001),
        CARD_SUSPICIOUS(1002),
        CARD_SUSPENDED(1003),
        CARD_STOLEN(1004),
        CARD_LOST(1005),
        NOT_ENOUGH_MONEY(1016),
        THREEDSAUTH_REQUIRED(3372),
        NOT_WHITELISTED(6948),
        UNKNOWN_ERROR(9999);
        private final int transactionStatus;

        MonriTransactionStatus(int transactionStatus) {
            this.transactionStatus = transactionStatus;
        }

        public int getValue() { return this.transactionStatus; }
    }
}
