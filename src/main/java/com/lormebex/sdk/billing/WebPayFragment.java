/*
 * Shows the url passed in the arguments in a WebView with JavaScript and DOM storage turned on.
 * Every link opens inside the same view. A progress bar appears when a page starts, follows the
 * load progress and hides when the page finishes.
 */
package com.lormebex.sdk.billing;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lormebex.sdk.SdkConstants;
import com.lormebex.sdk.util.ResourceUtil;

public class WebPayFragment extends Fragment {

    private ProgressBar progressBar;
    private WebView webView;
    /**
     * onActivityCreated replaces this with the url argument.
     */
    String url = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayout(getActivity(), "fragment_web"), container, false);
        webView = (WebView) view.findViewById(ResourceUtil.getId(getActivity(), "mycard_web"));
        progressBar = (ProgressBar) view.findViewById(ResourceUtil.getId(getActivity(), "loading_prog"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        url = getArguments().getString(SdkConstants.ParamNames.url);
        // The clients are field initializers, so they already exist here; setting them before
        // loadUrl makes the first page drive the progress bar too.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(url);
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // load errors are ignored
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps every navigation in this WebView
            // instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100, which matches a ProgressBar's default maximum unless
            // the layout sets another.
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

    };
}
