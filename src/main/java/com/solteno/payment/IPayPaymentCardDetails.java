/*
 * Fetches the user's selected card from the card-payment service and caches it in the private
 * IPayPaymentDetails preferences under iPayCardSelected, iPaySelectedCardNumber and
 * iPaySelectedCardType. getSelectedIPayCard builds a signed URL through IPayURLGenerator, signals
 * the start to the callback, and queues the request on OkHttp's background thread. On success, a
 * failed parse or a network error alike, the preferences are rewritten and
 * onIPayGetPaymentCardDetailsResult is posted to the main thread. The callback therefore reads the
 * card from preferences, not from the call.
 */
package com.solteno.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.solteno.util.AppSettings;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class IPayPaymentCardDetails {

    /**
     * Recreated on each getSelectedIPayCard call with the main looper, so result callbacks run on
     * the UI thread.
     */
    private Handler serviceResponseHandler;
    private IPayPaymentCardDetailsInterface callback;
    /**
     * Built lazily on the first call and reused afterwards, with 30-second connect, read and write
     * timeouts and no proxy.
     */
    private OkHttpClient client;
    private Context context;

    public IPayPaymentCardDetails(IPayPaymentCardDetailsInterface callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public void getSelectedIPayCard() {
        final SharedPreferences preferences = this.context.getSharedPreferences("IPayPaymentDetails", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        if (this.client == null) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.level(HttpLoggingInterceptor.Level.BODY);

            this.client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .proxy(Proxy.NO_PROXY)
                    .build();
        }

        Request request = new Request.Builder().url(new IPayURLGenerator().getServiceUrl(this.context, IPayURLGenerator.ServiceURLType.IPayPaymentCardDetails)).build();
        // Start is signalled before the request is queued, so each start is followed by a result
        // post from either onFailure or onResponse.
        this.callback.onIPayGetPaymentCardDetailsStart();
        this.serviceResponseHandler = new Handler(Looper.getMainLooper());

        this.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                // A network failure clears any previously cached card, so the app then treats the
                // user as having none.
                editor.putBoolean("iPayCardSelected", false);
                editor.putString("iPaySelectedCardNumber", "");
                editor.putString("iPaySelectedCardType", "");
                editor.apply();

                serviceResponseHandler.post(() -> callback.onIPayGetPaymentCardDetailsResult());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JSONObject responseJSON = new JSONObject(response.body().string());
                        String cardType = "";
                        String cardNumber = "";

                        // The reply shape follows the same AppSettings switch that chose the URL.
                        // Universal replies hold brand and last four digits inside the ok value,
                        // which is read as text and parsed again. Other replies put h_card_brand
                        // and h_card_number at the top level.
                        if (AppSettings.isIPayPaymentTypeUniversal()) {
                            String okBlock = responseJSON.optString("ok", "");
                            if (!okBlock.equals("")) {
                                JSONObject okBlockJSON = new JSONObject(okBlock);
                                cardType = okBlockJSON.optString("cardBrand", "");
                                cardNumber = okBlockJSON.optString("lastFourDigitsCardFromNumber", "");
                            }
                        }
                        else {
                            cardType = responseJSON.optString("h_card_brand", "");
                            cardNumber = responseJSON.optString("h_card_number", "");
                        }

                        // A card counts as selected only when both brand and number are non-empty.
                        // For example, brand Visa with number 1234 stores iPaySelectedCardNumber
                        // as "**** 1234", while an empty number clears all three keys.
                        if (!cardType.equals("") && !cardNumber.equals("")) {
                            editor.putBoolean("iPayCardSelected", true);
                            editor.putString("iPaySelectedCardNumber", "**** " + cardNumber);
                            editor.putString("iPaySelectedCardType", cardType);
                            editor.apply();
                        }
                        else {
                            setEmptyCardData();
                        }
                    }
                    catch (Exception e) {
                        // Any parse error, including a malformed ok block, is handled as if no
                        // card were selected.
                        setEmptyCardData();
                    }
                }
                else {
                    setEmptyCardData();
                }
                // The response is closed before the result is posted, whichever branch above ran.
                response.close();

                serviceResponseHandler.post(() -> callback.onIPayGetPaymentCardDetailsResult());
            }

            // Shared by every non-success branch of onResponse; writes the same reset values as
            // onFailure.
            private void setEmptyCardData() {
                editor.putBoolean("iPayCardSelected", false);
                editor.putString("iPaySelectedCardNumber", "");
                editor.putString("iPaySelectedCardType", "");
                editor.apply();
            }
        });
    }
}
