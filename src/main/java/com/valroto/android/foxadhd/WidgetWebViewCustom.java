/*
 * Adapts a library WebView with error handling to this app. It registers itself as both the
 * load-event and the progress listener, applies the shared settings from FoxAdhdUtils, and swaps
 * failed http(s) loads for the app's error page. Visibility is driven by load progress, so the
 * view stays hidden until a load reaches 100, which hides blanking and partial GIF loads from
 * setGifURL.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.talletec.android.tsllib.WebViewCustomError;

public class WidgetWebViewCustom extends WebViewCustomError implements WebViewCustomError.WebViewLoadEventListener, WebViewCustomError.ProgressListener  {
    private static final String tag = WidgetWebViewCustom.class.getName();
    public WidgetWebViewCustom(Context context) {
        super(context);
        initClients();
    }

    public WidgetWebViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClients();
    }

    public WidgetWebViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClients();
    }

    public WidgetWebViewCustom(final Context context, final AttributeSet attributeSet,
                                     final int defaultStyle,
                                     final boolean setPrivateBrowsing) {
        super(context, attributeSet, defaultStyle, setPrivateBrowsing);
        initClients();
    }

    private void initClients() {
        this.setOnWebViewLoadEventListener(this);
        this.setProgressListener(this);
        FoxAdhdUtils.configureWebView(this);
    }


    @Override
    public boolean onReceivedError2(WebViewCustomError view, int errorCode, String description, String failingUrl) {
        Log.d(tag, "onReceivedError: " + failingUrl);
        boolean handled = false;
        // The prefix matches both http and https. Failures for other schemes return false, leaving
        // them to the base class.
        if (failingUrl.startsWith("http")) {
            // show the standard error page for failed web loads
            FoxAdhdUtils.loadErrorPage(view);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onPageStarted2(WebView view, String url, Bitmap favicon) {
        Log.d(tag, "onPageLoadStarted: " + url);
    }

    @Override
    public void onPageFinished2(WebView view, String url) {
        Log.d(tag, "onPageLoadFinished: " + url);
    }

    public void setGifURL(final String url) {
        Log.d(tag, "setGifURL: " + url);
        // Stopping and loading a blank page first clears the previous content before the new GIF
        // load starts.
        stopLoading();
        loadBlankPage();
        FoxAdhdUtils.loadGifInWebView(this, url);
    }

    /**
     * keeps the view invisible until the page has fully loaded, then shows it and requests a new layout
     */
    @Override
    public void onProgressChanged2(WebView view, int progress) {
        Log.d(tag, String.format("progressChanged: %d %s", progress, view.getOriginalUrl()));

        if (progress == 100) {
            Log.d(tag, "make visible");
            this.setVisibility(View.VISIBLE);
            // The layout request lets the view's size be recomputed for the newly loaded content.
            this.requestLayout();
        } else {
            Log.d(tag, "make invisible");
            // Any progress below 100 hides the view, including the blank page load started by
            // setGifURL.
            this.setVisibility(View.INVISIBLE);
        }
    }
}
