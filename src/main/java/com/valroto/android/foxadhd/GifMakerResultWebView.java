package com.valroto.android.foxadhd;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** WebView that shows a GIF and monitors its load state (errors, etc.). */
public class GifMakerResultWebView extends WebView {
    /** Callback interface that should be implemented and registered via setGifUrl method. */
    public interface ErrorRetryCallback {
        /**
         * Callback method that would be called on certain error scenarios.
         * @param errorCode code of error.
         * @return true if want to retry, otherwise - false.
         */
        boolean shouldRetry(int errorCode);
    }

    private ErrorRetryCallback callback;
    private String gifUrl;

    final Handler retryHandler = new Handler();

    public GifMakerResultWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebViewClient(context);
    }

    public GifMakerResultWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebViewClient(context);
    }

    public GifMakerResultWebView(Context context) {
        super(context);
        initWebViewClient(context);
    }

    private void initWebViewClient(final Context context) {
        FoxAdhdUtils.configureWebView(this);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // The retry reloads the last URL given, 800 ms later, for as long as the callback
                // keeps returning true.
                if (callback != null && callback.shouldRetry(errorCode)) {
                    // wait, then reload
                    retryHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                setGifURL(gifUrl);
                            }
                        }, 800L);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // report a successful load with code 200
                if (callback != null) {
                    // The return value is ignored here, because 200 only signals a successful
                    // load.
                    callback.shouldRetry(200);
                }
            }
        });
    }

    public void setGifUrl(String url, final ErrorRetryCallback callback) {
        this.callback = callback;
        setGifURL(url);
    }

    private void setGifURL(String url) {
        gifUrl = url;
        FoxAdhdUtils.loadGifInWebView(this, gifUrl);
    }
}
