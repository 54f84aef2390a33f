// Stand-in for the Monri Android SDK's Monri client (not served here; Monri is a billing service):
// createToken checks the request and the card locally and, when both hold, builds the Token from the
// request's token id; the callback always runs on the main thread.
package com.monri.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.monri.android.model.Card;
import com.monri.android.model.MonriApiOptions;
import com.monri.android.model.Token;

public class Monri {
    // The options (authenticity token, development mode) only matter to the remote service, which
    // this stand-in does not call.
    public Monri(Context context, MonriApiOptions options) {
    }

    public void createToken(TokenRequest request, Card card, TokenCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (request == null || TextUtils.isEmpty(request.token) || TextUtils.isEmpty(request.digest)
                || TextUtils.isEmpty(request.timestamp)) {
            main.post(() -> callback.onError(new IllegalArgumentException("token request is incomplete")));
        } else if (card == null || !card.validateCard()) {
            main.post(() -> callback.onError(new IllegalArgumentException("card is not valid")));
        } else {
            Token token = new Token(request.token);
            main.post(() -> callback.onSuccess(token));
        }
    }
}
