/*
 * Runs 3-D Secure card authentication in a WebView and returns a PAN token to the caller. The
 * action URL, PaReq and MD extras are passed to a redirector page on the server. Each finished
 * page URL is then checked, and a confirmation page triggers a server request for the token, keyed
 * by MD. A token comes back as the PAN_TOKEN extra with RESULT_OK. An error page, a failed token
 * request or up navigation finishes with RESULT_CANCELED.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.solteno.SendMessageTask;
import com.solteno.requests.GetPanTokenForAuthenticatedMonriCardRequest;
import com.solteno.responses.GetPanTokenForAuthenticatedMonriCardResponse;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.AppSettings;
import com.netinformatika.netcab.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ActivityMonri3DSAuthentication extends ActivityConnected {

    /**
     * Kept from the intent because the confirmation handler sends it to the server once the page
     * flow ends.
     */
    private String MD;
    WebView monri3DSAuthenticationWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monri_3ds_authentication_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar customActionBar = new CustomActionBar(this, toolbar);
        customActionBar.build(true);

        String redirectionAction = getIntent().getStringExtra("REDIRECTION_ACTION_URL");
        String paReq = getIntent().getStringExtra("PAREQ");
        MD = getIntent().getStringExtra("MD");

        monri3DSAuthenticationWebView = findViewById(R.id.monri3DSAuthenticationWebView);
        // JavaScript is enabled for the pages loaded during the redirect flow.
        monri3DSAuthenticationWebView.getSettings().setJavaScriptEnabled(true);
        monri3DSAuthenticationWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps each navigation inside this WebView, so every redirect in
                // the flow reaches onPageFinished.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Matches substrings anywhere in the URL. "confirmation" is tested first, so a URL
                // containing both words counts as success.
                if (url.contains("confirmation")) {
                    getGeneratedPanToken(MD);
                }
                else if(url.contains("error"))
                {
                    cancelAuthentication();
                }
            }
        });
        // The redirector is served from the extra-mode host when getEnableEkstraMode is true, and
        // from the normal host otherwise.
        String host = AppSettings.getEnableEkstraMode() ? AppSettings.getEkstraWsHost() : AppSettings.getHost();
        try {
            // The values are URL-encoded so that base64 '+', '/' and '=' reach the redirector intact.
            monri3DSAuthenticationWebView.loadUrl("https://" + host + "/Monri3DSAuthenticationRedirector.aspx?action=" + URLEncoder.encode(redirectionAction, "UTF-8") + "&pareq=" + URLEncoder.encode(paReq, "UTF-8") + "&md=" + URLEncoder.encode(MD, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this catch is not reached for these encode
            // calls.
            e.printStackTrace();
        }
    }

    private void getGeneratedPanToken(String md) {
        GetPanTokenForAuthenticatedMonriCardRequest request = new GetPanTokenForAuthenticatedMonriCardRequest();
        request.setMd(MD);
        SendMessageTask sendMessageTask = new SendMessageTask(
                (sentRequest, response) -> {
                    // Only a zero response code leads to a result. A non-zero code, an empty token
                    // or another response type cancels.
                    if (response.getResponse() == 0) {
                        if (response instanceof GetPanTokenForAuthenticatedMonriCardResponse) {
                            String panToken = ((GetPanTokenForAuthenticatedMonriCardResponse) response).getPanToken();
                            if (!panToken.equals("")) {
                                Intent intent = new Intent();
                                intent.putExtra("PAN_TOKEN", panToken);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                cancelAuthentication();
                            }
                        } else {
                            cancelAuthentication();
                        }
                    } else {
                        cancelAuthentication();
                    }
                }, getApplicationContext());
        // Runs on the thread pool. The listener above finishes the activity with either the token
        // or a cancel.
        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    private void cancelAuthentication() {
        // Sets RESULT_CANCELED before finishing, so the caller receives a cancel code.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation counts as a cancelled authentication.
        cancelAuthentication();
        return super.onSupportNavigateUp();
    }
}
