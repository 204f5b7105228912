package com.talletec.android.tsllib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The base class for a customized {@link WebView}.
 */
public class WebViewCustomError extends WebView {
	private static final String TAG = WebViewCustomError.class.getName();

	/**
	 * Listener interface for WebView progress changes.
	 */
	public interface ProgressListener {
		/**
		 * Called whenever the progress bar of the WebView changes.
		 *
		 * @param view the {@link WebView}
		 * @param newProgress the new progress value, 0 - 100
		 */
		void onProgressChanged2(WebView view, int newProgress);
	}

	/**
	 * Listener interface for page load events.
	 */
	public interface WebViewLoadEventListener {
		/**
		 * Called whenever an error occurs when loading a page.
		 *
		 * @param wv the {@link WebView} that generated the error
		 * @param failingUrl the failing URL
		 * @param errorCode the error code
		 * @param description the error description
		 * @return false if the default handler should be run
		 */
		boolean onReceivedError2(WebViewCustomError wv, int errorCode, String description, String failingUrl);

		/**
		 * Called whenever a URL starts to be loaded.
		 *
		 * @param view the {@link WebView}
		 * @param url the URL
		 * @param favicon the favicon, if available
		 */
		void onPageStarted2(WebView view, String url, Bitmap favicon);

		/**
		 * Called whenever a URL finishes loading.
		 *
		 * @param view the {@link WebView}
		 * @param url the URL
		 */
		void onPageFinished2(WebView view, String url);
	}

	/**
	 * Stays null until setProgressListener is called; the chrome client checks for null on every
	 * progress callback.
	 */
	private ProgressListener progressListener;
	/**
	 * Read on each load callback, so a listener set after construction still receives later
	 * events.
	 */
	private WebViewLoadEventListener loadEventListener;

	/**
	 * Every constructor installs the clients, so replacing them later with setWebViewClient or
	 * setWebChromeClient drops both listeners.
	 */
	public WebViewCustomError(Context context) {
    	super(context);
		initClients();
    }

    public WebViewCustomError(Context context, AttributeSet attrs) {
    	super(context, attrs);
		initClients();
    }

    public WebViewCustomError(
    		Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
		initClients();
    }

    public WebViewCustomError(
		    Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
    	super(context, attrs, defStyle, privateBrowsing);
		initClients();
    }

	/**
	 * Register a {@link WebViewCustomError.WebViewLoadEventListener} to be called
	 * when load events occur.
	 *
	 * @param listener the callback
	 */
	public void setOnWebViewLoadEventListener(WebViewLoadEventListener listener) {
		loadEventListener = listener;
	}

	/**
	 * Installs the chrome and view clients that forward WebView callbacks to the registered
	 * listeners.
	 */
	private void initClients() {
	    setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (progressListener != null) {
					progressListener.onProgressChanged2(view, newProgress);
				}
			}

			@Override
			public void onReachedMaxAppCacheSize(
					long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants only the current quota, never the required storage, so the app cache does
				// not grow past it.
				quotaUpdater.updateQuota(quota);
			}
		});
		setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
				Log.i(TAG, "error code:" + errorCode);
				boolean handled = false;
				if (loadEventListener != null) {
					// This cast holds because the client is installed only on this view.
					WebViewCustomError wv = (WebViewCustomError) webView;
					handled = loadEventListener.onReceivedError2(wv, errorCode, description, failingUrl);
				}
				// The default handler runs when no listener is set or when the listener returns
				// false.
				if (!handled) {
					super.onReceivedError(webView,errorCode,description,failingUrl);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The base handler runs before the listener, in both page start and page finish.
				super.onPageStarted(view, url, favicon);
				if (loadEventListener != null) {
					loadEventListener.onPageStarted2(view, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (loadEventListener != null) {
					loadEventListener.onPageFinished2(view, url);
				}
			}
		});
	}

	/**
	 * Register a {@link WebViewCustomError.ProgressListener} to be called when
	 * page load progress updates.
	 *
	 * @param listener the callback, or null to unregister the handler
	 * @see #setWebChromeClient(WebChromeClient)
	 */
	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	/**
	 * Loads about:blank, which can be used to clear the displayed page.
	 */
	public void loadBlankPage() {
		loadUrl("about:blank");
	}
}
