/*
 * Builds the order request. A caller sets pickup and destination points, passenger counts, forty
 * boolean option flags, booking time, remark, payment data and either user credentials or a device
 * identifier, then toJson writes them all into one JSON object. setEnableAnonymousOrders decides
 * both the type name returned by getType and which identity branch toJson takes, so it has to be
 * called before either of those for its value to apply. Coordinates are rounded to six decimals
 * when set, and the payment card model is converted to a JSONObject when set. The finished object
 * is handed with the stored Context to HelperMethods.mangleJSONWithEkstraCredentials before being
 * turned into a string, and replies in either JSON shape are read into an AddTargetResponse and
 * logged.
 */
package com.solteno.requests;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.solteno.model.HelperMethods;
import com.solteno.model.MonriPaymentCardModel;
import com.solteno.model.RijndaelHelper;
import com.solteno.responses.AddTargetResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTarget implements TaxiMessage {
    /**
     * Log tag used by the debug output of the two parse methods.
     */
    private final static String TAG = "MainActivity";
    /**
     * Shared formatter for bookAtTime, producing text such as a date in yyyy-MM-dd followed by a
     * time such as 14:05:09, in the JVM's default time zone; the fixed English locale keeps the
     * formatting independent of the device's locale.
     */
    private static final Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en"));
    private static final String cmpOrderTag = "order";
    /**
     * Optional unit id, written under forceOrderOnUnitId only when it is non-null and non-empty.
     */
    private String forceOrderOnUnitId;
    /**
     * Selects the identity branch in toJson; it is false from the constructor until
     * setEnableAnonymousOrders changes it.
     */
    private Boolean enableAnonymousOrders;
    /**
     * Matters only in the non-anonymous branch, where true adds the companyOrder flag under the
     * order key.
     */
    private Boolean enableCompanyOrders = false;
    /**
     * Kept only for the final call to HelperMethods.mangleJSONWithEkstraCredentials in toJson.
     */
    private Context _ctx;

    /**
     * Per instance: setEnableAnonymousOrders rewrites it, and getType returns this request's value.
     */
    private String mType = "InsertTarget";

    /**
     * Every new request starts non-anonymous with type InsertTarget.
     */
    public AddTarget(Context ctx) {
        enableAnonymousOrders = false;
        _ctx = ctx;
    }

    /**
     * Sets the type to InsertTargetAnonymous, then falls back to InsertTarget when the value is
     * false. The argument must be non-null, because comparing it with false unboxes it.
     */
    public AddTarget setEnableAnonymousOrders(Boolean enableAnonymousOrders) {
        this.enableAnonymousOrders = enableAnonymousOrders;

        mType = "InsertTargetAnonymous";

        if (this.enableAnonymousOrders == false) {
            mType = "InsertTarget";
        }

        return this;
    }

    public AddTarget setEnableCompanyOrders(Boolean enableCompanyOrders) {
        this.enableCompanyOrders = enableCompanyOrders;

        return this;
    }

    /**
     * Has no effect on the output unless company orders are enabled and the request is not
     * anonymous.
     */
    public AddTarget setCompanyOrder(boolean companyOrder) {
        this.companyOrder = companyOrder;

        return this;
    }

    /**
     * Sent only in the anonymous branch of toJson, and an empty string unless set.
     */
    public AddTarget setImei(String imei) {
        this.imei = imei;

        return this;
    }

    private String imei = "";

    public AddTarget setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public double getLat() {
        return lat;
    }

    /**
     * Rounds to six decimal places by scaling up, rounding to the nearest whole number and scaling
     * back. For example, 45.8150126 becomes 45815012.6, rounds to 45815013 and is stored as
     * 45.815013.
     */
    public AddTarget setLat(double lat) {
        double n = lat;
        n = Math.round(n * 1000000.0d);
        n = n / 1000000.0d;
        this.lat = n;


        return this;
    }

    public double getLon() {
        return lon;
    }

    /**
     * Uses the same six-decimal rounding as setLat, so getLon returns the rounded value rather
     * than the one passed in.
     */
    public AddTarget setLon(double lon) {
        double n = lon;
        n = Math.round(n * 1000000.0d);
        n = n / 1000000.0d;
        this.lon = n;
        return this;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public AddTarget setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
        return this;
    }

    public double getDestinationLat() {
        return destinationLat;
    }

    /**
     * Destination coordinates use the same six-decimal rounding. They are always written to the
     * JSON, so an order without a destination sends 0.0 for both.
     */
    public AddTarget setDestinationLat(double destinationLat) {
        double n = destinationLat;
        n = Math.round(n * 1000000.0d);
        n = n / 1000000.0d;
        this.destinationLat = n;
        return this;
    }

    public double getDestinationLon() {
        return destinationLon;
    }

    public AddTarget setDestinationLon(double destinationLon) {
        double n = destinationLon;
        n = Math.round(n * 1000000.0d);
        n = n / 1000000.0d;
        this.destinationLon = n;
        return this;
    }

    /**
     * Both passenger counts default to 0 and are always sent.
     */
    public AddTarget setNumberOfPeople(int numberOfPeople) {
        this.numberOfPeople = numberOfPeople;
        return this;
    }

    public AddTarget setNumberOfKids(int kids) {
        this.numberOfKids = kids;
        return this;
    }

    /**
     * Each of the twenty typeN setters only stores a flag. toJson writes every flag under the key
     * typeN whether set or not, so unset ones go out as false.
     */
    public AddTarget setType1(boolean type1) {
        this.type1 = type1;
        return this;
    }

    public AddTarget setType2(boolean type2) {
        this.type2 = type2;
        return this;
    }

    public AddTarget setType3(boolean type3) {
        this.type3 = type3;
        return this;
    }

    public AddTarget setType4(boolean type4) {
        this.type4 = type4;
        return this;
    }

    public AddTarget setType5(boolean type5) {
        this.type5 = type5;
        return this;
    }

    public AddTarget setType6(boolean type6) {
        this.type6 = type6;
        return this;
    }

    public AddTarget setType7(boolean type7) {
        this.type7 = type7;
        return this;
    }

    public AddTarget setType8(boolean type8) {
        this.type8 = type8;
        return this;
    }

    public AddTarget setType9(boolean type9) {
        this.type9 = type9;
        return this;
    }

    public AddTarget setType10(boolean type10) {
        this.type10 = type10;
        return this;
    }

    public AddTarget setType11(boolean type11) {
        this.type11 = type11;
        return this;
    }

    public AddTarget setType12(boolean type12) {
        this.type12 = type12;
        return this;
    }

    public AddTarget setType13(boolean type13) {
        this.type13 = type13;
        return this;
    }

    public AddTarget setType14(boolean type14) {
        this.type14 = type14;
        return this;
    }

    public AddTarget setType15(boolean type15) {
        this.type15 = type15;
        return this;
    }

    public AddTarget setType16(boolean type16) {
        this.type16 = type16;
        return this;
    }

    public AddTarget setType17(boolean type17) {
        this.type17 = type17;
        return this;
    }

    public AddTarget setType18(boolean type18) {
        this.type18 = type18;
        return this;
    }

    public AddTarget setType19(boolean type19) {
        this.type19 = type19;
        return this;
    }

    public AddTarget setType20(boolean type20) {
        this.type20 = type20;
        return this;
    }

    /**
     * The vehicle flags follow the same pattern, but setTypeVehicleN stores into typeNVehicle
     * under the key typeNVehicle; for example, setTypeVehicle3 ends up as type3Vehicle.
     */
    public AddTarget setTypeVehicle1(boolean type1Vehicle) {
        this.type1Vehicle = type1Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle2(boolean type2Vehicle) {
        this.type2Vehicle = type2Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle3(boolean type3Vehicle) {
        this.type3Vehicle = type3Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle4(boolean type4Vehicle) {
        this.type4Vehicle = type4Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle5(boolean type5Vehicle) {
        this.type5Vehicle = type5Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle6(boolean type6Vehicle) {
        this.type6Vehicle = type6Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle7(boolean type7Vehicle) {
        this.type7Vehicle = type7Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle8(boolean type8Vehicle) {
        this.type8Vehicle = type8Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle9(boolean type9Vehicle) {
        this.type9Vehicle = type9Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle10(boolean type10Vehicle) {
        this.type10Vehicle = type10Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle11(boolean type11Vehicle) {
        this.type11Vehicle = type11Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle12(boolean type12Vehicle) {
        this.type12Vehicle = type12Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle13(boolean type13Vehicle) {
        this.type13Vehicle = type13Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle14(boolean type14Vehicle) {
        this.type14Vehicle = type14Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle15(boolean type15Vehicle) {
        this.type15Vehicle = type15Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle16(boolean type16Vehicle) {
        this.type16Vehicle = type16Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle17(boolean type17Vehicle) {
        this.type17Vehicle = type17Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle18(boolean type18Vehicle) {
        this.type18Vehicle = type18Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle19(boolean type19Vehicle) {
        this.type19Vehicle = type19Vehicle;
        return this;
    }

    public AddTarget setTypeVehicle20(boolean type20Vehicle) {
        this.type20Vehicle = type20Vehicle;
        return this;
    }

    /**
     * Must be called before toJson. The shared formatter receives this Date directly, and
     * Format.format throws IllegalArgumentException for null.
     */
    public AddTarget setBookAtTime(Date bookAtTime) {
        this.bookAtTime = bookAtTime;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public AddTarget setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    /**
     * Sent unchanged under preorder; nothing in this class ties it to bookAtTime.
     */
    public AddTarget setPreorder(boolean preorder) {
        this.preorder = preorder;
        return this;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Email and password are sent only for non-anonymous orders. They pass through
     * RijndaelHelper.Encrypt when the encryption setting is on at the time toJson runs.
     */
    public AddTarget setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public AddTarget setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * The phone number and authenticated user id are written in both identity branches of toJson.
     */
    public AddTarget setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public AddTarget setAuthenticatedUserId(String authenticatedUserId) {
        this.authenticatedUserId = authenticatedUserId;
        return this;
    }

    private String address;
    private double lat;
    private double lon;
    private String destinationAddress;
    private double destinationLat;
    private double destinationLon;
    private int numberOfPeople;
    private int numberOfKids;
    private boolean type1, type2, type3, type4, type5, type6, type7, type8, type9, type10;
    private boolean type11, type12, type13, type14, type15, type16, type17, type18, type19, type20;

    private boolean type1Vehicle, type2Vehicle, type3Vehicle, type4Vehicle, type5Vehicle, type6Vehicle, type7Vehicle, type8Vehicle, type9Vehicle, type10Vehicle;
    private boolean type11Vehicle, type12Vehicle, type13Vehicle, type14Vehicle, type15Vehicle, type16Vehicle, type17Vehicle, type18Vehicle, type19Vehicle, type20Vehicle;

    private Date bookAtTime;
    private String remark;
    private boolean preorder;
    private String password;
    private String email;
    private String authenticatedUserId;
    private String phoneNumber;

    private boolean companyOrder;

    private static final String mLatTag = "lat";
    private static final String mLonTag = "lon";
    private static final String mNumberOfPeopleTag = "numb_of_people";
    private static final String mNumberOfKidsTag = "numb_of_kids";
    private static final String mType1 = "type1";
    private static final String mType2 = "type2";
    private static final String mType3 = "type3";
    private static final String mType4 = "type4";
    private static final String mType5 = "type5";
    private static final String mType6 = "type6";
    private static final String mType7 = "type7";
    private static final String mType8 = "type8";
    private static final String mType9 = "type9";
    private static final String mType10 = "type10";
    private static final String mType11 = "type11";
    private static final String mType12 = "type12";
    private static final String mType13 = "type13";
    private static final String mType14 = "type14";
    private static final String mType15 = "type15";
    private static final String mType16 = "type16";
    private static final String mType17 = "type17";
    private static final String mType18 = "type18";
    private static final String mType19 = "type19";
    private static final String mType20 = "type20";

    private static final String mType1Vehicle = "type1Vehicle";
    private static final String mType2Vehicle = "type2Vehicle";
    private static final String mType3Vehicle = "type3Vehicle";
    private static final String mType4Vehicle = "type4Vehicle";
    private static final String mType5Vehicle = "type5Vehicle";
    private static final String mType6Vehicle = "type6Vehicle";
    private static final String mType7Vehicle = "type7Vehicle";
    private static final String mType8Vehicle = "type8Vehicle";
    private static final String mType9Vehicle = "type9Vehicle";
    private static final String mType10Vehicle = "type10Vehicle";
    private static final String mType11Vehicle = "type11Vehicle";
    private static final String mType12Vehicle = "type12Vehicle";
    private static final String mType13Vehicle = "type13Vehicle";
    private static final String mType14Vehicle = "type14Vehicle";
    private static final String mType15Vehicle = "type15Vehicle";
    private static final String mType16Vehicle = "type16Vehicle";
    private static final String mType17Vehicle = "type17Vehicle";
    private static final String mType18Vehicle = "type18Vehicle";
    private static final String mType19Vehicle = "type19Vehicle";
    private static final String mType20Vehicle = "type20Vehicle";

    private static final String mBookAtTimeTag = "bookattime";
    private static final String mRemarkTag = "remark";
    private static final String mPreorderTag = "preorder";
    private static final String mDestinationAddressTag = "destinationAddress";
    private static final String mDestinationLatTag = "destinationLat";
    private static final String mDestinationLonTag = "destinationLon";
    private static final String mPhoneNumberTag = "phoneNumber";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mAuthenticatedUserIdTag = "authenticatedUserId";
    private static final String mImeiTag = "imei";
    private static final String mAddressTag = "address";
    private static final String mForceOrderOnUnitIdTag = "forceOrderOnUnitId";
    private static final String mPaymentType = "payment_type";
    /**
     * Defaults to CASH, and the card type and mask default to empty strings, so these three keys
     * are present unless set to null.
     */
    private String paymentType = "CASH";
    private static final String mPaymentCardType = "payment_card_type";
    private String paymentCardType = "";
    private static final String mPaymentCardMask = "payment_card_mask";
    private String paymentCardMask = "";
    private static final String mPaymentCardMonriData = "payment_card_monri_data";
    /**
     * Stays null unless setPaymentCardMonriData parses successfully; a null value leaves the key
     * out of the output.
     */
    private JSONObject paymentCardMonriData = null;

    /**
     * The argument is ignored; the result reflects the last setEnableAnonymousOrders call, or
     * InsertTarget if there was none.
     */
    @Override
    public String getType(boolean beautifyTypeString) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        // org.json's put throws JSONException for NaN or infinite doubles, so all four coordinates
        // must be finite. Null object values remove the key instead of failing.
        JSONObject frameJson = new JSONObject();
        frameJson.put(mAddressTag, address);
        frameJson.put(mLatTag, this.lat);
        frameJson.put(mLonTag, this.lon);
        frameJson.put(mNumberOfPeopleTag, this.numberOfPeople);
        frameJson.put(mNumberOfKidsTag, this.numberOfKids);
        frameJson.put(mType1, this.type1);
        frameJson.put(mType2, this.type2);
        frameJson.put(mType3, this.type3);
        frameJson.put(mType4, this.type4);
        frameJson.put(mType5, this.type5);
        frameJson.put(mType6, this.type6);
        frameJson.put(mType7, this.type7);
        frameJson.put(mType8, this.type8);
        frameJson.put(mType9, this.type9);
        frameJson.put(mType10, this.type10);
        frameJson.put(mType11, this.type11);
        frameJson.put(mType12, this.type12);
        frameJson.put(mType13, this.type13);
        frameJson.put(mType14, this.type14);
        frameJson.put(mType15, this.type15);
        frameJson.put(mType16, this.type16);
        frameJson.put(mType17, this.type17);
        frameJson.put(mType18, this.type18);
        frameJson.put(mType19, this.type19);
        frameJson.put(mType20, this.type20);

        frameJson.put(mType1Vehicle, this.type1Vehicle);
        frameJson.put(mType2Vehicle, this.type2Vehicle);
        frameJson.put(mType3Vehicle, this.type3Vehicle);
        frameJson.put(mType4Vehicle, this.type4Vehicle);
        frameJson.put(mType5Vehicle, this.type5Vehicle);
        frameJson.put(mType6Vehicle, this.type6Vehicle);
        frameJson.put(mType7Vehicle, this.type7Vehicle);
        frameJson.put(mType8Vehicle, this.type8Vehicle);
        frameJson.put(mType9Vehicle, this.type9Vehicle);
        frameJson.put(mType10Vehicle, this.type10Vehicle);
        frameJson.put(mType11Vehicle, this.type11Vehicle);
        frameJson.put(mType12Vehicle, this.type12Vehicle);
        frameJson.put(mType13Vehicle, this.type13Vehicle);
        frameJson.put(mType14Vehicle, this.type14Vehicle);
        frameJson.put(mType15Vehicle, this.type15Vehicle);
        frameJson.put(mType16Vehicle, this.type16Vehicle);
        frameJson.put(mType17Vehicle, this.type17Vehicle);
        frameJson.put(mType18Vehicle, this.type18Vehicle);
        frameJson.put(mType19Vehicle, this.type19Vehicle);
        frameJson.put(mType20Vehicle, this.type20Vehicle);

        // A missing booking time stops serialization here with an exception, before any later key
        // is written.
        frameJson.put(mBookAtTimeTag, formatter.format(this.bookAtTime));
        frameJson.put(mRemarkTag, this.remark);
        frameJson.put(mPreorderTag, this.preorder);
        frameJson.put(mDestinationAddressTag, destinationAddress);
        frameJson.put(mDestinationLatTag, destinationLat);
        frameJson.put(mDestinationLonTag, destinationLon);
        // The payment fields are sent whatever the payment type is, so card data set earlier still
        // goes out if the type is later set back to CASH.
        frameJson.put(mPaymentType, paymentType);
        frameJson.put(mPaymentCardType, paymentCardType);
        frameJson.put(mPaymentCardMask, paymentCardMask);
        frameJson.put(mPaymentCardMonriData, paymentCardMonriData);

        frameJson.put(mPhoneNumberTag, phoneNumber);
        frameJson.put(mAuthenticatedUserIdTag, authenticatedUserId);
        // Anonymous orders identify the device by imei and send no email, password or company
        // flag. Otherwise the credentials are sent, encrypted or plain according to the setting
        // read now.
        if (enableAnonymousOrders) {
            frameJson.put(mImeiTag, imei);
        } else {
            if (AppSettings.getEnableRijndaelEncryption()) {
                frameJson.put(mEmailTag, RijndaelHelper.Encrypt(email));
                frameJson.put(mPasswordTag, RijndaelHelper.Encrypt(password));
            } else {
                frameJson.put(mEmailTag, email);
                frameJson.put(mPasswordTag, password);
            }

            // The order key appears only when company orders are enabled, carrying the
            // companyOrder flag, which is false by default.
            if (enableCompanyOrders) {
                frameJson.put(cmpOrderTag, companyOrder);
            }

        }

        // An empty id counts as unset, so setUnitId with an empty string leaves the key out.
        if (forceOrderOnUnitId != null && forceOrderOnUnitId.length() > 0) {
            frameJson.put(mForceOrderOnUnitIdTag, forceOrderOnUnitId);
        }

        // The helper receives the finished object together with the stored Context, and its
        // returned object is what gets serialized. Anything it adds or changes therefore reaches
        // the request.
        return HelperMethods.mangleJSONWithEkstraCredentials(frameJson,_ctx).toString();
    }


    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // fromJson runs before the null check, which guards only the debug log of the full reply
        // text.
        AddTargetResponse rr = new AddTargetResponse();
        rr.fromJson(json);
        if (json != null)
            Log.d(TAG, " parseResponseFromJson: " + json.toString());
        return rr;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        // Array replies use the same response type, filled through fromJsonArray.
        AddTargetResponse rr = new AddTargetResponse();
        rr.fromJsonArray(json);
        if (json != null)
            Log.d(TAG, " parseResponseFromJsonArray: " + json.toString());
        return rr;
    }

    public AddTarget setPaymentType(String paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    public AddTarget setPaymentCardType(String paymentCardType) {
        this.paymentCardType = paymentCardType;
        return this;
    }

    public AddTarget setPaymentCardMask(String paymentCardMask) {
        this.paymentCardMask = paymentCardMask;
        return this;
    }

    /**
     * Converts the model to a JSON string with Gson and re-parses it into an org.json object so it
     * can be nested in the request. If the model is null or parsing fails, the field becomes null
     * and toJson omits the key.
     */
    public AddTarget setPaymentCardMonriData(MonriPaymentCardModel paymentCardMonriData) {
        if (paymentCardMonriData != null) {
            String jsonStr = new Gson().toJson(paymentCardMonriData);

            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(jsonStr);
            } catch (JSONException err) {
                jsonObj = null;
            }

            this.paymentCardMonriData = jsonObj;
        } else {
            this.paymentCardMonriData = null;
        }
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it ends a setter chain; the value is sent under
     * forceOrderOnUnitId.
     */
    public void setUnitId(String forceUnitId) {
        this.forceOrderOnUnitId = forceUnitId;
    }

}
