package com.solteno;

import java.util.Date;

/**
 * One past order of the app user, as GetOrderHistory reads it from the service.
 */
public class AppUserOrderHistoryItem {
    public int Status;
    public String Street;
    public Date DispatchAt;
    public String UnitCode;
    public double Fare;
    public String PaymentType;
    public String PaymentCardType;
    public String PaymentCardMask;

    /**
     * -1 when the order had no discount.
     */
    private double discountedFare = -1;

    public double getDiscountedFare() {
        return discountedFare;
    }

    public void setDiscountedFare(double discountedFare) {
        this.discountedFare = discountedFare;
    }
}
