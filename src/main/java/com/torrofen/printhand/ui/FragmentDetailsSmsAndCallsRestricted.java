/*
 * Shows a web page, whose address comes from a string resource, in an embedded WebView, with a
 * progress bar visible until loading reaches 100 percent. Load errors replace the page with a
 * short inline HTML message. Every link the page tries to follow is handed to an external app
 * through a chooser instead of loading in place.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torrofen.printhand.huawei.R;

public class FragmentDetailsSmsAndCallsRestricted extends FragmentDetails {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details_sms_and_calls_restricted, container, false);
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        WebView webView = view.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String errorMessage = "<html><body><b>Error:</b> " + description + "</body></html>";
                // A null base URL and history URL are passed, and the message includes the
                // description text exactly as received.
                view.loadDataWithBaseURL(null, errorMessage, "text/html", "UTF-8", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(Intent.createChooser(browserIntent, null));
                // Returning true stops the WebView from loading the URL itself, so the current
                // page stays shown.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hidden once progress hits 100, and shown again if a later load reports less.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.loadUrl(getString(R.string.website_no_sms_and_calls));
        return view;
    }
}
