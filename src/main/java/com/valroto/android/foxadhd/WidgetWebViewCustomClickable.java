/*
 * A clickable variant of the app's web view. It uses the same shared configuration and swaps
 * failed http(s) loads for the error page, but registers only the load-event listener. So there is
 * no progress-driven hiding, and setGifURL loads directly without stopping or blanking the
 * previous page.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.talletec.android.tsllib.WebViewCustomError;
import com.talletec.android.tsllib.WebViewCustomErrorAndClickable;

public class WidgetWebViewCustomClickable extends WebViewCustomErrorAndClickable
        implements WebViewCustomError.WebViewLoadEventListener {
    private static final String tag = WidgetWebViewCustomClickable.class.getName();
    public WidgetWebViewCustomClickable(Context context) {
        super(context);
        initClients();
    }

    public WidgetWebViewCustomClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClients();
    }

    public WidgetWebViewCustomClickable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClients();
    }

    public WidgetWebViewCustomClickable(Context context, AttributeSet attributeSet,
                                        int defaultStyle, boolean setPrivateBrowsing) {
        super(context, attributeSet, defaultStyle, setPrivateBrowsing);
        initClients();
    }

    private void initClients() {
        this.setOnWebViewLoadEventListener(this);
        FoxAdhdUtils.configureWebView(this);
    }


    @Override
    public boolean onReceivedError2(WebViewCustomError view, int errorCode, String description, String failingUrl) {
        boolean handled = false;
        // The prefix matches both http and https; failures for other schemes return false so the
        // base class handles them.
        if (failingUrl.startsWith("http")) {
            // show the standard error page for failed web loads
            FoxAdhdUtils.loadErrorPage(view);
            handled = true;
        }
        return handled;
    }

    /**
     * Required by the listener interface; page start and finish need no action here.
     */
    @Override
    public void onPageStarted2(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished2(WebView view, String url) {
    }

    /**
     * The old content stays until the GIF loads, because no stop or blank page comes first.
     */
    public void setGifURL(final String url) {
        FoxAdhdUtils.loadGifInWebView(this, url);
    }
}
