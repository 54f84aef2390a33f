// Stand-in for the Monri Android SDK's TokenCallback (not served here): the result of Monri.createToken.
package com.monri.android;

import com.monri.android.model.Token;

public interface TokenCallback {
    void onSuccess(Token token);

    void onError(Exception e);
}
