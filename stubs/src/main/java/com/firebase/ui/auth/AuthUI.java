// Stand-in for FirebaseUI Auth's AuthUI (not served here): the sign-in intent builder chain. build()
// returns a plain Intent with action ACTION_SIGN_IN carrying the chosen providers, theme and
// terms/privacy URLs as extras; this stand-in's KickoffActivity answers it.
package com.firebase.ui.auth;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives one shared builder factory whose builder copies the chosen providers, theme and
 * terms/privacy URLs into extras on an ACTION_SIGN_IN intent.
 */
public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";
    private static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.extra.PROVIDERS";
    private static final String EXTRA_THEME = "com.firebase.ui.auth.extra.THEME";
    private static final String EXTRA_TOS_URL = "com.firebase.ui.auth.extra.TOS_URL";
    private static final String EXTRA_PRIVACY_POLICY_URL = "com.firebase.ui.auth.extra.PRIVACY_POLICY_URL";

    private static AuthUI instance;

    private AuthUI() {
    }

    @NonNull
    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    @NonNull
    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class PhoneBuilder {
            @NonNull
            public IdpConfig build() {
                return new IdpConfig("phone");
            }
        }
    }

    public static class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();
        private int theme;
        private String tosUrl;
        private String privacyPolicyUrl;

        private SignInIntentBuilder() {
        }

        @NonNull
        public SignInIntentBuilder setAvailableProviders(@NonNull List<IdpConfig> idpConfigs) {
            // Duplicate providers are kept in this stub, unlike FirebaseUI, which throws
            // IllegalArgumentException when a provider is set twice.
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        @NonNull
        public SignInIntentBuilder setTheme(@StyleRes int theme) {
            this.theme = theme;
            return this;
        }

        @NonNull
        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(@NonNull String tosUrl, @NonNull String privacyPolicyUrl) {
            this.tosUrl = tosUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        @NonNull
        public Intent build() {
            // An empty provider list stays empty in this stub, unlike FirebaseUI, which falls back
            // to email sign-in.
            ArrayList<String> providerIds = new ArrayList<>();
            for (IdpConfig config : providers) {
                providerIds.add(config.providerId);
            }
            return new Intent(ACTION_SIGN_IN)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, providerIds)
                    .putExtra(EXTRA_THEME, theme)
                    .putExtra(EXTRA_TOS_URL, tosUrl)
                    .putExtra(EXTRA_PRIVACY_POLICY_URL, privacyPolicyUrl);
        }
    }
}
